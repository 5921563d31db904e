package com.dralero.wila.util.image;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataResponse;
import com.google.android.gms.location.places.PlacePhotoResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import timber.log.Timber;

public class PicassoHolder {
    private static Picasso picasso;

    public static synchronized Picasso getPicasso() {
        if (picasso == null) {
            picasso = new Picasso.Builder(MeanderApplication.getAppContext()).build();
        }
        return picasso;
    }

    /**
     * Loads the first photo of a Google place into the target, scaled to the row icon's size; a
     * place without photos fails the target. An empty id loads nothing.
     */
    public static void loadImage(String googlePlaceId, final Target target) {
        if (TextUtils.isEmpty(googlePlaceId)) {
            return;
        }
        Context context = MeanderApplication.getAppContext();
        final int size = context.getResources().getDimensionPixelSize(R.dimen.icon_dimen);
        final GeoDataClient geoClient = Places.getGeoDataClient(context, null);
        geoClient.getPlacePhotos(googlePlaceId).addOnCompleteListener(new OnCompleteListener<PlacePhotoMetadataResponse>() {
            @Override
            public void onComplete(@NonNull Task<PlacePhotoMetadataResponse> task) {
                if (!task.isSuccessful()) {
                    Timber.w(task.getException());
                    target.onBitmapFailed(null);
                    return;
                }
                final PlacePhotoMetadataBuffer photos = task.getResult().getPhotoMetadata();
                if (photos.getCount() == 0) {
                    photos.release();
                    target.onBitmapFailed(null);
                    return;
                }
                // The buffer is released only once the photo is in, since the metadata lives in it.
                geoClient.getScaledPhoto(photos.get(0), size, size).addOnCompleteListener(new OnCompleteListener<PlacePhotoResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<PlacePhotoResponse> photoTask) {
                        photos.release();
                        if (photoTask.isSuccessful()) {
                            target.onBitmapLoaded(photoTask.getResult().getBitmap(), Picasso.LoadedFrom.NETWORK);
                        } else {
                            Timber.w(photoTask.getException());
                            target.onBitmapFailed(null);
                        }
                    }
                });
            }
        });
    }
}
