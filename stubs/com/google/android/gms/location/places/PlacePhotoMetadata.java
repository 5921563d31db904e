/*
 * Stand-in for com.google.android.gms.location.places.PlacePhotoMetadata (Google Play services
 * places 15): one photo of a place; here the colour of its entry in stubs/data/places.json.
 */
package com.google.android.gms.location.places;

public final class PlacePhotoMetadata {
    final int color;

    PlacePhotoMetadata(int color) {
        this.color = color;
    }
}
