/*
 * Robolectric tests for the user profile fragment, each starting signed in through TestSession.
 * The fragment is reached either as a tab of MainActivity or hosted alone in
 * SimpleFragmentActivity through the profile helper. Each test waits for rows, markers or friends
 * to load before asserting. It then checks that tapping opens ListActivity for a result and that
 * the matching Answers events were recorded. Two tests delete the list "-Lalex-weekend" through a
 * separate FirebaseRepository, so the fragment sees the change only through the shared data.
 */
package com.dralero.wila.ui.main;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.ui.list.ListActivity;
import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileFragmentTest {

    @Before
    public void setUp() {
        // Signing in before each test is what makes the main-activity profile tab and uid_1001
        // count as the user's own profile in these tests.
        TestSession.signIn();
    }

    @Test
    public void ownListsInFirstTabOpenForResult() {
        MainActivity activity = TestSession.startMain();
        View page = TestSession.profileTab(activity, UserProfileFragment.class).getView();
        RecyclerView rows = page.findViewById(R.id.recycler_view);
        // Rows load asynchronously, so counting adapter items before a first child appears could
        // see an empty list.
        TestSession.idleUntil(() -> rows.getChildCount() > 0);
        // Own profile: list rows only, no mutual-friends header.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Weekend in SF", TestSession.texts(rows).get(0));

        rows.getChildAt(0).performClick();
        // The helper takes the next activity started for a result, so each click is checked
        // against the intent it produced.
        assertOpenedForResult(activity, "-Lalex-weekend");
        // Event strings follow CustomEvent.toString: name, a space, then attributes in the order
        // they were put, so key order matters here.
        assertTrue(TestSession.answers().contains("view_list {location=sf, origin=MY_LISTS, is_map_showing=0}"));
    }

    @Test
    public void mapShowsAMarkerPerListThatOpensIt() {
        MainActivity activity = TestSession.startMain();
        View page = TestSession.profileTab(activity, UserProfileFragment.class).getView();
        TestSession.idleUntil(() -> ((ViewGroup) page.findViewById(R.id.recycler_view)).getChildCount() > 0);

        // The discover menu item switches the page from the list to the map, which the next
        // assertions check by visibility.
        shadowOf(activity).clickMenuItem(R.id.item_discover);
        TestSession.idle();
        MapView map = page.findViewById(R.id.map_view);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.recycler_view).getVisibility());
        // Each marker contributes its list's title, so one list gives exactly one entry.
        assertEquals(Collections.singletonList("Weekend in SF"), TestSession.texts(map));
        assertTrue(TestSession.answers().contains("toggle_user_lists_view {is_map_showing=1}"));

        map.getChildAt(0).performClick();
        assertOpenedForResult(activity, "-Lalex-weekend");
        // The same list opened from the map reports is_map_showing=1 instead of 0.
        assertTrue(TestSession.answers().contains("view_list {location=sf, origin=MY_LISTS, is_map_showing=1}"));

        // The last list deleted takes its marker with it.
        FirebaseRepository repository = new FirebaseRepository(new FacebookUserRepository(RuntimeEnvironment.getApplication()));
        repository.deleteList(TestSession.latest(repository.observeList("-Lalex-weekend")));
        TestSession.idle();
        // An empty result shows the marker was removed, not just hidden, once the deletion reached
        // the fragment.
        assertEquals(Collections.emptyList(), TestSession.texts(map));
    }

    @Test
    public void emptyTextSaysWhoseListsAreMissing() {
        View friend = profile("Jo Diaz", "uid_1004").findViewById(R.id.parent);
        TestSession.idle();
        // A friend's profile with no lists shows the short wording that doesn't address the
        // viewer.
        assertEquals(Collections.singletonList("No lists yet."), TestSession.texts(friend));

        FirebaseRepository repository = new FirebaseRepository(new FacebookUserRepository(RuntimeEnvironment.getApplication()));
        repository.deleteList(TestSession.latest(repository.observeList("-Lalex-weekend")));
        TestSession.idle();
        // The own profile is built after deleting its only list, so it starts empty and shows the
        // wording that invites creating one.
        View own = profile(null, "uid_1001").findViewById(R.id.parent);
        TestSession.idle();
        assertEquals(Collections.singletonList("You have no lists yet. Tap + to make one."), TestSession.texts(own));
    }

    @Test
    public void otherUserShowsMutualFriendsThatOpenTheirProfile() {
        SimpleFragmentActivity activity = profile("Lee Chen", "uid_1005");
        assertEquals("Lee Chen", activity.getTitle().toString());
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        RecyclerView friends = activity.findViewById(R.id.friends_recycler_view);
        // Both mutual friends must be bound before the children can be checked in order by their
        // image descriptions.
        TestSession.idleUntil(() -> friends.getChildCount() == 2);
        assertEquals("Kim Park", friends.getChildAt(0).findViewById(R.id.image).getContentDescription());
        assertEquals("Sam Lee", friends.getChildAt(1).findViewById(R.id.image).getContentDescription());
        // Child 0 of rows is the mutual-friends header on another user's profile, so the first
        // list is child 1.
        assertEquals(Collections.singletonList("Lake Merritt loop"), TestSession.texts(rows.getChildAt(1)).subList(0, 1));

        friends.getChildAt(0).performClick();
        TestSession.idle();
        assertEquals("Kim Park", activity.getTitle().toString());
        // The recycler view is looked up again because tapping a friend replaces the profile, and
        // Kim's three children are the header plus two lists.
        RecyclerView kimRows = activity.findViewById(R.id.recycler_view);
        TestSession.idleUntil(() -> kimRows.getChildCount() == 3);
        assertEquals(Arrays.asList("Books and views", "Oakland afternoon"), Arrays.asList(
                TestSession.texts(kimRows.getChildAt(1)).get(0), TestSession.texts(kimRows.getChildAt(2)).get(0)));
    }

    /**
     * setup() drives the activity through its lifecycle, and the idle lets pending loads settle
     * before the caller asserts.
     */
    private static SimpleFragmentActivity profile(String name, String uid) {
        Intent intent = SimpleFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), null,
                UserProfileFragment.class, UserProfileFragment.createArgs(name, uid));
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
        TestSession.idle();
        return activity;
    }

    private static void assertOpenedForResult(MainActivity activity, String listKey) {
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ListActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(listKey, opened.intent.getStringExtra("com.dralero.wila.list_id"));
        // Request code 100 is asserted so that a change in how the list is opened fails here.
        assertEquals(100, opened.requestCode);
    }
}
