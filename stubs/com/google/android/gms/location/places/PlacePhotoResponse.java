/*
 * Stand-in for com.google.android.gms.location.places.PlacePhotoResponse (Google Play services
 * places 15): the answer of GeoDataClient.getScaledPhoto.
 */
package com.google.android.gms.location.places;

import android.graphics.Bitmap;

public class PlacePhotoResponse {
    private final Bitmap bitmap;

    PlacePhotoResponse(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
