package com.dralero.wila.data.room;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dralero.wila.TestSession;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.facebook.FacebookUserRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.observers.TestObserver;
import io.reactivex.subscribers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookUserDaoImplTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> names(List<FacebookUser> users) {
        List<String> names = new ArrayList<>();
        for (FacebookUser user : users) {
            names.add(user.name);
        }
        Collections.sort(names);
        return names;
    }

    private static List<String> friendsOf(FacebookUserRepository repository) {
        TestObserver<FacebookUser> friends = repository.observeFriends().test();
        TestSession.idleUntil(friends::isTerminated);
        friends.assertComplete();
        return names(friends.values());
    }

    private static FacebookUser user(String id, String name, boolean isFriend) {
        FacebookUser user = new FacebookUser(id);
        user.name = name;
        user.isFriend = isFriend;
        return user;
    }

    @Test
    public void friendsAreCachedServedOfflineWithoutOtherUsersAndCleared() {
        TestSession.signIn();
        FacebookUserRepository repository = new FacebookUserRepository(app);
        List<String> friends = Arrays.asList("Jo Diaz", "Kim Park", "Sam Lee");
        assertEquals(friends, friendsOf(repository));
        assertEquals("Lee Chen", TestSession.await(repository.fetchUser("1005").toMaybe()).name);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(friends, friendsOf(repository));

        TestObserver<Void> clear = repository.clear().test();
        TestSession.idleUntil(clear::isTerminated);
        assertEquals(Collections.emptyList(), friendsOf(repository));
    }

    @Test
    public void rowsKeepEveryColumnReplaceOnInsertAndUpdateOnlyStoredIds() {
        UserDao dao = Room.inMemoryDatabaseBuilder(app, UserDatabase.class).allowMainThreadQueries().build().userDao();
        FacebookUser sam = user("1002", "Sam Lee", true);
        sam.pictureUrl = "https://graph.example/pictures/1002.jpg";
        sam.email = "sam@example.com";
        sam.lastUpdated = 1234L;
        dao.insert(sam);

        FacebookUser stored = dao.getUser("1002");
        assertEquals("Sam Lee", stored.name);
        assertEquals("sam@example.com", stored.email);
        assertEquals("https://graph.example/pictures/1002.jpg", stored.pictureUrl);
        assertTrue(stored.isFriend);
        assertEquals(1234L, stored.lastUpdated);
        assertNull(dao.getUser("1003"));

        dao.insert(user("1002", "Samuel Lee", false));
        stored = dao.getUser("1002");
        assertEquals("Samuel Lee", stored.name);
        assertNull(stored.pictureUrl);
        assertFalse(stored.isFriend);

        assertEquals(1, dao.update(user("1002", "Sam", true), user("1003", "Kim Park", true)));
        assertEquals("Sam", dao.getUser("1002").name);
        assertNull(dao.getUser("1003"));
    }

    @Test
    public void friendsStreamHoldsOnlyFriendsAndFollowsEachWrite() {
        UserDao dao = Room.inMemoryDatabaseBuilder(app, UserDatabase.class).allowMainThreadQueries().build().userDao();
        dao.insert(user("1002", "Sam Lee", true), user("1005", "Lee Chen", false));

        TestSubscriber<List<FacebookUser>> friends = dao.getAll().test();
        TestSession.idleUntil(() -> friends.valueCount() == 1);
        assertEquals(Collections.singletonList("Sam Lee"), names(friends.values().get(0)));

        dao.insert(user("1003", "Kim Park", true));
        TestSession.idleUntil(() -> friends.valueCount() == 2);
        assertEquals(Arrays.asList("Kim Park", "Sam Lee"), names(friends.values().get(1)));

        dao.deleteAll();
        TestSession.idleUntil(() -> friends.valueCount() == 3);
        assertEquals(Collections.emptyList(), names(friends.values().get(2)));
    }
}
