/*
 * Stand-in for com.google.android.gms.location.places.PlacePhotoMetadataBuffer (Google Play
 * services places 15): the photos of one place.
 */
package com.google.android.gms.location.places;

import java.util.List;

public class PlacePhotoMetadataBuffer {
    private final List<PlacePhotoMetadata> photos;

    PlacePhotoMetadataBuffer(List<PlacePhotoMetadata> photos) {
        this.photos = photos;
    }

    public int getCount() {
        return photos.size();
    }

    public PlacePhotoMetadata get(int position) {
        return photos.get(position);
    }

    /**
     * Nothing to free: the metadata are plain objects.
     */
    public void release() {
    }
}
