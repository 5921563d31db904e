/*
 * Checks ListDiffCallback against two lists. Items match only when they have the same class and
 * key. Contents are then compared separately, so the place with the same key but a new name is the
 * same item with changed contents. Null entries never match, and null lists count as size 0.
 */
package com.dralero.wila.adapter;

import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListDiffCallbackTest {

    private static Place place(String key, String name) {
        Place place = new Place("list");
        place.setKey(key);
        place.setName(name);
        return place;
    }

    @Test
    public void matchesBySameClassAndKeyThenComparesContents() {
        MeanderList header = new MeanderList();
        header.setKey("k");
        // The null at index 2 in both lists checks that nulls never count as the same item.
        List<Object> old = Arrays.asList(header, place("k", "A"), null);
        List<Object> now = Arrays.asList(header, place("k", "B"), null);
        ListDiffCallback<Object> callback = new ListDiffCallback<>(old, now);

        assertTrue(callback.areItemsTheSame(0, 0));
        assertTrue(callback.areContentsTheSame(0, 0));
        assertFalse(callback.areItemsTheSame(0, 1));
        assertTrue(callback.areItemsTheSame(1, 1));
        assertFalse(callback.areContentsTheSame(1, 1));
        assertFalse(callback.areItemsTheSame(2, 2));
        assertEquals(0, new ListDiffCallback<Object>(null, null).getOldListSize());
    }
}
