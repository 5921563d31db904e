package com.dralero.wila.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.data.facebook.FacebookUserRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {

    private static final List<String> ROWS =
            Arrays.asList("Jo Diaz", "0 lists", "Kim Park", "2 lists", "Sam Lee", "2 lists");

    @Before
    public void setUp() {
        TestSession.signIn();
        // The friend cache outlives a test: start each from an empty one.
        AtomicBoolean cleared = new AtomicBoolean();
        new FacebookUserRepository(RuntimeEnvironment.getApplication()).clear().subscribe(() -> cleared.set(true));
        TestSession.idleUntil(cleared::get);
    }

    @Test
    public void friendsShowTheirListCountsAndThoseWithListsOpen() {
        MainActivity activity = TestSession.startMain();
        RecyclerView rows = friendRows(activity);

        rows.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        rows.getChildAt(2).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleFragmentActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(UserProfileFragment.class.getName(), profile.getStringExtra("fragment_class"));
        assertEquals("Sam Lee", profile.getBundleExtra("fragment_args").getString("user_name"));
        assertEquals("uid_1002", profile.getBundleExtra("fragment_args").getString("user_id"));
    }

    @Test
    public void offlineTheCachedFriendsShow() {
        friendRows(TestSession.startMain());
        ConnectivityManager network = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);

        friendRows(TestSession.startMain());
    }

    private static RecyclerView friendRows(MainActivity activity) {
        RecyclerView rows = TestSession.profileTab(activity, FriendsFragment.class).getView()
                .findViewById(R.id.recycler_view);
        TestSession.idleUntil(() -> TestSession.texts(rows).equals(ROWS));
        return rows;
    }
}
