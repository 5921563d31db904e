/*
 * Stand-in for com.google.android.gms.location.places.Places (Google Play services places 15):
 * entry point to the GeoDataClient, which answers from stubs/data/places.json.
 */
package com.google.android.gms.location.places;

import android.content.Context;

public final class Places {

    private Places() {
    }

    public static GeoDataClient getGeoDataClient(Context context, PlacesOptions options) {
        return new GeoDataClient();
    }
}
