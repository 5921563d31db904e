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
public class PlaceTest {

    private static Place place(String key, int position, String name) {
        Place place = new Place("list");
        place.setKey(key);
        place.setPosition(position);
        place.setName(name);
        place.setLocation(new GeoPoint(37.7614, -122.4241));
        return place;
    }

    @Test
    public void sortsByPositionThenNameWithNoNameLast() {
        List<Place> places = new ArrayList<>(Arrays.asList(
                place("a", 3, "Bar"), place("b", 2, null), place("c", 2, "Cafe"), place("d", -1, "Zoo"),
                place("e", 2, "Alley")));
        Collections.sort(places);

        List<String> keys = new ArrayList<>();
        for (Place place : places) {
            keys.add(place.getKey());
        }
        assertEquals(Arrays.asList("d", "e", "c", "b", "a"), keys);
    }

    @Test
    public void equalityGoesByKeyAndContentsIgnoreKeyAndPosition() {
        assertEquals(place("k", 0, "A"), place("k", 5, "B"));
        Place keyless = place(null, 0, "A");
        assertFalse(keyless.equals(keyless));

        assertTrue(place("k", 0, "A").areContentsTheSame(place("other", 4, "A")));
        assertFalse(place("k", 0, "A").areContentsTheSame(place("k", 0, "B")));
        Place beenTo = place("k", 0, "A");
        beenTo.setBeenTo(true);
        assertFalse(place("k", 0, "A").areContentsTheSame(beenTo));
        Place moved = place("k", 0, "A");
        moved.setLocation(new GeoPoint(1, 2));
        assertFalse(place("k", 0, "A").areContentsTheSame(moved));
        Place nowhere = place("k", 0, "A");
        nowhere.setLocation(null);
        assertFalse(nowhere.areContentsTheSame(place("k", 0, "A")));
        assertFalse(place("k", 0, "A").areContentsTheSame(new MeanderList()));
    }

    @Test
    public void shareTextHasUserInfoNameDescriptionCategoryAndMapLink() {
        Place place = place("k", 0, "Tartine (Mission)");
        place.setDescription("Morning bun");
        place.setCategory(Place.CATEGORY_DINING);

        assertEquals("Weekend in SF\n\nTartine (Mission)\nMorning bun\nDining\n"
                        + "https://maps.google.com/?q=37.7614,-122.4241(Tartine%20%28Mission%29)",
                place.toShareString(RuntimeEnvironment.getApplication(), "Weekend in SF"));

        Place bare = place("k", 0, "Ferry Building");
        bare.setCategory(Place.CATEGORY_NONE);
        assertEquals("Ferry Building\nhttps://maps.google.com/?q=37.7614,-122.4241(Ferry%20Building)",
                bare.toShareString(RuntimeEnvironment.getApplication()));
    }
}
