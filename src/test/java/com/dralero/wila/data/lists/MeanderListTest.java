package com.dralero.wila.data.lists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeanderListTest {

    private static MeanderList list(String key, String title) {
        MeanderList list = new MeanderList();
        list.setKey(key);
        list.setUid("uid_1001");
        list.setTitle(title);
        list.setLocation(new GeoPoint(37.7749, -122.4194));
        return list;
    }

    @Test
    public void sortsByTitleIgnoringCaseWithNoTitleLast() {
        List<MeanderList> lists = new ArrayList<>(Arrays.asList(
                list("a", null), list("b", "weekend"), list("c", "Autumn"), list("d", "Beach")));
        Collections.sort(lists);

        List<String> keys = new ArrayList<>();
        for (MeanderList list : lists) {
            keys.add(list.getKey());
        }
        assertEquals(Arrays.asList("c", "d", "b", "a"), keys);
    }

    @Test
    public void equalityGoesByKeyAndContentsByFields() {
        assertEquals(list("k", "A"), list("k", "B"));
        assertFalse(list(null, "A").equals(list(null, "A")));

        assertTrue(list("k", "A").areContentsTheSame(list("other", "A")));
        assertFalse(list("k", "A").areContentsTheSame(list("k", "B")));
        MeanderList described = list("k", "A");
        described.setDescription("Food first");
        assertFalse(list("k", "A").areContentsTheSame(described));
        MeanderList elsewhere = list("k", "A");
        elsewhere.setLocation(new GeoPoint(37.8044, -122.2712));
        assertFalse(list("k", "A").areContentsTheSame(elsewhere));
    }

    @Test
    public void shareTextLeavesOutEmptyParts() {
        MeanderList list = list("k", "Weekend in SF");
        list.setDescription("Food first");

        assertEquals("Weekend in SF\nFood first\nA list by Alex Rivera\nwila://open",
                list.toShareString(RuntimeEnvironment.getApplication(), "Alex Rivera", "wila://open"));
        assertEquals("Weekend in SF",
                list("k", "Weekend in SF").toShareString(RuntimeEnvironment.getApplication(), null, ""));
    }
}
