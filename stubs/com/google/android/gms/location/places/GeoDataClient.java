/*
 * Stand-in for com.google.android.gms.location.places.GeoDataClient (Google Play services places
 * 15): place details and photos from stubs/data/places.json. Each Task completes on the main
 * looper; an unknown place id fails it with an ApiException.
 */
package com.google.android.gms.location.places;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class GeoDataClient {

    GeoDataClient() {
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds) {
            PlaceEntity place = PlaceEntity.find(placeId);
            if (place == null) {
                return failed(placeId);
            }
            places.add(place);
        }
        return answer(new PlaceBufferResponse(places));
    }

    public Task<PlacePhotoMetadataResponse> getPlacePhotos(String placeId) {
        PlaceEntity place = PlaceEntity.find(placeId);
        if (place == null) {
            return failed(placeId);
        }
        List<PlacePhotoMetadata> photos = new ArrayList<>();
        for (int color : place.getPhotoColors()) {
            photos.add(new PlacePhotoMetadata(color));
        }
        return answer(new PlacePhotoMetadataResponse(new PlacePhotoMetadataBuffer(photos)));
    }

    /**
     * A bitmap of exactly maxWidth x maxHeight filled with the photo's colour; a size below 1
     * fails the Task.
     */
    public Task<PlacePhotoResponse> getScaledPhoto(PlacePhotoMetadata photoMetadata, int maxWidth, int maxHeight) {
        if (maxWidth < 1 || maxHeight < 1) {
            return failed(new Status(CommonStatusCodes.DEVELOPER_ERROR,
                    "Photo size must be positive: " + maxWidth + "x" + maxHeight));
        }
        // The real client downloads the photo and scales it to fit inside the bounds, keeping its
        // aspect ratio. Here there is no download and no aspect ratio.
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(photoMetadata.color);
        return answer(new PlacePhotoResponse(bitmap));
    }

    private static <T> Task<T> answer(final T result) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }

    private static <T> Task<T> failed(String placeId) {
        return failed(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no place with id " + placeId));
    }

    private static <T> Task<T> failed(Status status) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setException(new ApiException(status)));
        return source.getTask();
    }
}
