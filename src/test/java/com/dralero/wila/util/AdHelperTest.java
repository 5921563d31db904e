package com.dralero.wila.util;

import com.dralero.wila.adapter.FriendsAdapter;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.model.SearchService.ListResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    @After
    public void tearDown() {
        System.clearProperty("wila.ads.test_mode");
    }

    private static int rowsForOneFriendsList() {
        FriendsAdapter adapter = new FriendsAdapter(new FriendsAdapter.OnItemSelectedListener() {
            @Override
            public void onPlaceSelected(MeanderList list, Place place) {
            }

            @Override
            public void onListSelected(MeanderList list) {
            }
        });
        adapter.setData(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new ListResult(new MeanderList(), new FacebookUser("1002"))),
                Collections.<ListResult>emptyList(), "San Francisco");
        return adapter.getItemCount();
    }

    @Test
    public void theAdRowShowsInTestModeOnly() {
        assertEquals(3, rowsForOneFriendsList());

        System.setProperty("wila.ads.test_mode", "false");
        assertEquals(2, rowsForOneFriendsList());
    }
}
