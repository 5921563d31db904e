/*
 * Stand-in for com.google.android.gms.location.places.PlaceBufferResponse (Google Play services
 * places 15): the places that GeoDataClient.getPlaceById found, in the order asked.
 */
package com.google.android.gms.location.places;

import java.util.List;

public class PlaceBufferResponse {
    private final List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = places;
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int position) {
        return places.get(position);
    }

    /**
     * Nothing to free: the places are plain objects.
     */
    public void release() {
    }
}
