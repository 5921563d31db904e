/*
 * Checks that UserAdapter keeps one row per user, sorted by name, each with a count of that user's
 * lists. Users arrive one at a time through updateUser. rows() lays the RecyclerView out once and
 * returns the texts of all rows as a single flat list of names and counts. getPlaylists looks up
 * the lists stored for a user.
 */
package com.dralero.wila.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.lists.MeanderList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UserAdapterTest {

    private final List<String> clicked = new ArrayList<>();
    /**
     * Records the name of each tapped user.
     */
    private final UserAdapter adapter = new UserAdapter(user -> clicked.add(user.name));
    private final RecyclerView view = new RecyclerView(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    @Test
    public void usersAreSortedByNameWithTheirListCounts() {
        adapter.updateUser(user("1002", "Sam Lee"), lists("a", "b"));
        adapter.updateUser(user("1004", "Jo Diaz"), lists());
        adapter.updateUser(user("1003", "Kim Park"), lists("c"));
        // Users added out of order come back sorted by name. The count uses "1 list" for one and
        // "lists" otherwise, including zero.
        assertEquals(Arrays.asList("Jo Diaz", "0 lists", "Kim Park", "1 list", "Sam Lee", "2 lists"), rows());
        // Child 1 is the second row (Kim Park), not the second entry of the flat text list.
        view.getChildAt(1).performClick();
        assertEquals(Collections.singletonList("Kim Park"), clicked);
        // A row with no adapter position (being removed) ignores the tap.
        adapter.onCreateViewHolder(view, 0).itemView.performClick();
        assertEquals(Collections.singletonList("Kim Park"), clicked);
        // A user never passed to updateUser has no stored lists, and null is returned.
        assertNull(adapter.getPlaylists(user("1005", "Lee Chen")));
    }

    @Test
    public void aUserSeenAgainKeepsOneRowWithTheNewCount() {
        adapter.updateUser(user("1003", "Kim Park"), lists("c"));
        adapter.updateUser(user("1004", "Jo Diaz"), lists());
        // Laying the rows out first means the next update has to change a row that is already
        // shown, not just add one.
        rows();
        adapter.updateUser(user("1003", "Kim Park"), lists("c", "d", "e"));
        assertEquals(Arrays.asList("Jo Diaz", "0 lists", "Kim Park", "3 lists"), rows());
        // The lookup works with a null name, so users are matched by id.
        assertEquals(3, adapter.getPlaylists(user("1003", null)).size());
    }

    private static FacebookUser user(String id, String name) {
        FacebookUser user = new FacebookUser(id);
        user.name = name;
        return user;
    }

    private static List<MeanderList> lists(String... keys) {
        List<MeanderList> lists = new ArrayList<>();
        for (String key : keys) {
            MeanderList list = new MeanderList();
            list.setKey(key);
            list.setTitle(key);
            lists.add(list);
        }
        return lists;
    }

    private List<String> rows() {
        if (view.getAdapter() == null) {
            view.setLayoutManager(new LinearLayoutManager(view.getContext()));
            view.setItemAnimator(null); // rows removed are gone at once
            view.setAdapter(adapter);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 5000);
        TestSession.idle();
        return TestSession.texts(view);
    }
}
