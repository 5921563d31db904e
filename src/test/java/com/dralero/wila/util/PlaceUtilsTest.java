/*
 * Robolectric tests for PlaceUtils, using places read from places.json through PlaceEntity.find.
 * The first test turns a Google place into the app's Place with a list key and a category. The
 * second builds a maps URL with a percent-encoded label. The third checks that opening a place,
 * with only a web handler available, starts the maps web page.
 */
package com.dralero.wila.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dralero.wila.data.lists.Place;
import com.google.android.gms.location.places.internal.PlaceEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaceUtilsTest {

    @Test
    public void googlePlaceTypesGiveTheCategoryOrOther() {
        Place tartine = PlaceUtils.toPlaceEntityWithCategory("-Lalex-weekend", PlaceEntity.find("tartine"));
        assertEquals(Place.CATEGORY_DINING, tartine.getCategory());
        assertEquals("-Lalex-weekend", tartine.getListKey());
        assertEquals("Tartine Bakery", tartine.getName());
        assertEquals("tartine", tartine.getPlaceId());
        assertEquals("https://tartinebakery.com/", tartine.getUrl());
        // The 1e-9 delta only absorbs floating-point rounding. The latitude must match the tartine
        // entry of places.json.
        assertEquals(37.7614, tartine.getLocation().getLat(), 1e-9);

        // No type of this entry maps to a category, so CATEGORY_OTHER is the fallback. A missing
        // URL must come out as null, not as an empty string.
        Place oakland = PlaceUtils.toPlaceEntityWithCategory("-Lkim-oakland", PlaceEntity.find("oakland"));
        assertEquals(Place.CATEGORY_OTHER, oakland.getCategory());
        assertNull(oakland.getUrl());
    }

    @Test
    public void placeUrlLabelsThePinWithTheEncodedName() {
        // The space becomes %20, not the '+' of form encoding. The label sits in parentheses after
        // "lat,lng".
        assertEquals("https://maps.google.com/?q=37.7614,-122.4241(Tartine%20Bakery)",
                PlaceUtils.buildPlaceUrl(37.7614, -122.4241, "Tartine Bakery"));
        // é becomes its UTF-8 bytes %C3%A9. The parentheses in the name are encoded as %28 and
        // %29, so they cannot close the label early. The coordinate 2.0 prints as "2.0".
        assertEquals("https://maps.google.com/?q=1.5,2.0(Caf%C3%A9%20%28SF%29)",
                PlaceUtils.buildPlaceUrl(1.5, 2.0, "Café (SF)"));
        // A null name drops the label and its parentheses entirely.
        assertEquals("https://maps.google.com/?q=1.5,2.0", PlaceUtils.buildPlaceUrl(1.5, 2.0, null));
    }

    @Test
    public void withoutAMapsAppThePlaceOpensOnTheMapsWebPage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String url = "https://maps.google.com/?q=37.7614,-122.4241(Tartine%20Bakery)";
        // With checkActivities(true), starting an intent that has no registered resolver throws.
        // Only the plain VIEW intent for this exact URL resolves, so the test passes only if
        // openInMaps starts that intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);

        PlaceUtils.openInMaps(activity, new PlaceUtils.PlaceInfo("tartine", 37.7614, -122.4241, "Tartine Bakery"));

        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, web.getDataString());
    }
}
