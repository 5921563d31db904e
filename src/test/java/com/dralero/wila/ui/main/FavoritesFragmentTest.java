package com.dralero.wila.ui.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.ui.list.ListActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    @Test
    public void favouriteListsShowWithOwnersAndOpen() {
        TestSession.signIn();
        // A favourite whose list is gone is left out.
        FirebaseDatabase.getInstance().getReference().child("favorites").child("uid_1001").child("-Lgone").setValue(true);
        MainActivity activity = TestSession.startMain();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);

        RecyclerView rows = TestSession.profileTab(activity, FavoritesFragment.class).getView()
                .findViewById(R.id.recycler_view);
        TestSession.idleUntil(() -> rows.getChildCount() > 0);
        assertEquals(Arrays.asList("Books and views", "Kim Park", "North Beach on foot"), TestSession.texts(rows));

        rows.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("-Lkim-north-beach", opened.getStringExtra("com.dralero.wila.list_id"));
        assertTrue(TestSession.answers().contains("view_list {location=sf, origin=FAVORITES, is_map_showing=0}"));
    }
}
