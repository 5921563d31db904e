package com.dralero.wila.data;

import com.dralero.wila.TestSession;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.model.SearchService.ListResult;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FirebaseFavoriteRepositoryTest {

    private FirebaseFavoriteRepository favorites;

    @Before
    public void setUp() {
        TestSession.signIn();
        FacebookUserRepository users = new FacebookUserRepository(RuntimeEnvironment.getApplication());
        favorites = new FirebaseFavoriteRepository(new FirebaseRepository(users), users);
    }

    private List<String> favoriteTitlesAndOwners() {
        TestObserver<ListResult> results = favorites.observeFavoriteLists().test();
        TestSession.idleUntil(results::isTerminated);
        results.assertComplete();
        List<String> found = new ArrayList<>();
        for (ListResult result : results.values()) {
            found.add(result.list.getTitle() + " by " + result.owner.name);
        }
        Collections.sort(found);
        return found;
    }

    @Test
    public void flagFollowsSetAndClearAndAnEmptyKeyIsIgnored() {
        TestObserver<Boolean> flag = favorites.observeFavorite("-Lsam-sf-eats").test();
        TestSession.idle();
        flag.assertNoValues();

        favorites.setFavorite("-Lsam-sf-eats", true);
        TestSession.idle();
        flag.assertValues(true);
        assertEquals(Arrays.asList("Books and views by Kim Park", "SF bites by Sam Lee"), favoriteTitlesAndOwners());

        favorites.setFavorite("-Lsam-sf-eats", false);
        favorites.setFavorite("", false);
        TestSession.idle();
        assertEquals(Boolean.FALSE, flag.values().get(flag.valueCount() - 1));
        assertEquals(Collections.singletonList("Books and views by Kim Park"), favoriteTitlesAndOwners());
    }

    @Test
    public void withNoOneSignedInTheFlagFailsAndNothingIsWritten() {
        FirebaseAuth.getInstance().signOut();
        favorites.setFavorite("-Lsam-sf-eats", true);

        TestObserver<Boolean> flag = favorites.observeFavorite("-Lsam-sf-eats").test();
        flag.assertError(IllegalStateException.class);
        TestSession.signIn();
        assertEquals(Collections.singletonList("Books and views by Kim Park"), favoriteTitlesAndOwners());
    }
}
