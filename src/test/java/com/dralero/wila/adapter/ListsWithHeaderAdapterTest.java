/*
 * Rebinds one header holder, first with another user's list and then with the signed-in user's own
 * list. This checks that the edit hint appears only for the owner when the description is empty.
 * Signing in first gives a current user to compare the list's uid with.
 */
package com.dralero.wila.adapter;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.adapter.selection.SelectionController;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The header row of a list, rebound between another user's list and the owner's. */
@RunWith(RobolectricTestRunner.class)
public class ListsWithHeaderAdapterTest {

    @Test
    public void theOwnersHeaderShowsTheEditHintAfterAnEmptyForeignOne() {
        TestSession.signIn();
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // Nulls stand for collaborators the header binding does not reach in this test.
        ListsWithHeaderAdapter adapter = new ListsWithHeaderAdapter(context, new FirebaseRepository(null), null, null,
                new SelectionController());
        // One holder is reused for both binds, so anything the foreign bind hides must be shown
        // again by the owner's bind.
        ListViewHolder header = adapter.onCreateViewHolder(new FrameLayout(context), 0);

        adapter.setData(list("-Lkim-empty", "uid_1003"), Collections.<Place>emptyList());
        adapter.onBindViewHolder(header, 0);
        // The list belongs to another uid and has an empty description, so there is nothing to
        // show and the title is hidden.
        assertEquals(View.GONE, header.titleView.getVisibility());

        // uid_1001 is the uid of the user signed in above, so this list belongs to the viewer.
        adapter.setData(list("-Lalex-empty", "uid_1001"), Collections.<Place>emptyList());
        adapter.onBindViewHolder(header, 0);
        assertEquals(View.VISIBLE, header.titleView.getVisibility());
        assertEquals(context.getString(R.string.edit_description), header.titleView.getText().toString());
    }

    private static MeanderList list(String key, String uid) {
        MeanderList list = new MeanderList();
        list.setKey(key);
        list.setUid(uid);
        list.setDescription("");
        return list;
    }
}
