/*
 * Stand-in for com.google.android.gms.location.places.PlacesOptions (Google Play services places
 * 15): client options; the callers pass null.
 */
package com.google.android.gms.location.places;

public final class PlacesOptions {

    private PlacesOptions() {
    }
}
