/*
 * Stand-in for com.google.android.gms.location.places.PlacePhotoMetadataResponse (Google Play
 * services places 15): the answer of GeoDataClient.getPlacePhotos.
 */
package com.google.android.gms.location.places;

public class PlacePhotoMetadataResponse {
    private final PlacePhotoMetadataBuffer photoMetadata;

    PlacePhotoMetadataResponse(PlacePhotoMetadataBuffer photoMetadata) {
        this.photoMetadata = photoMetadata;
    }

    public PlacePhotoMetadataBuffer getPhotoMetadata() {
        return photoMetadata;
    }
}
