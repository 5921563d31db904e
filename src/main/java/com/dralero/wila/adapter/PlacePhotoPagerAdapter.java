/*
 * Pages through the photos of one place for a ViewPager. loadPlace releases the previous photo
 * metadata, empties the pager and requests the place's photo list from the GeoDataClient; when
 * that completes, the metadata buffer and its count are stored and the pager is refreshed. Each
 * page is an ImageView created on demand, whose photo PlaceUtils loads at the container's size.
 */
package com.dralero.wila.adapter;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.util.PlaceUtils;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class PlacePhotoPagerAdapter extends PagerAdapter {
    private final GeoDataClient geoClient;
    private PlacePhotoMetadataBuffer photoBuffer;
    private String placeId;
    private int photoCount;

    public PlacePhotoPagerAdapter(GeoDataClient geoClient) {
        this.geoClient = geoClient;
    }

    @Override
    public int getCount() {
        // Zero until a photo list arrives, so no page is created before photoBuffer is set.
        return photoCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(imageView);
        // The container's current width and height are passed as the requested photo size.
        PlaceUtils.loadPhoto(geoClient, photoBuffer, position, container.getWidth(), container.getHeight(), imageView);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the ImageView itself, so identity is
        // enough.
        return view == object;
    }

    public void releasePhotos() {
        // The buffer is released but not cleared here; loadPlace sets it to null after releasing.
        if (photoBuffer != null) {
            photoBuffer.release();
        }
    }

    public String getPlaceId() {
        return placeId;
    }

    public void loadPlace(final String placeId) {
        // A null or empty id is ignored and the previous place and photos stay shown.
        if (TextUtils.isEmpty(placeId)) {
            return;
        }
        this.placeId = placeId;

        // The old buffer is released before the new request and no page is shown from it until
        // the result comes in.
        releasePhotos();
        photoBuffer = null;
        photoCount = 0;
        notifyDataSetChanged();
        geoClient.getPlacePhotos(placeId).addOnCompleteListener(new OnCompleteListener<PlacePhotoMetadataResponse>() {
            @Override
            public void onComplete(Task<PlacePhotoMetadataResponse> task) {
                // On failure the error is reported and no photos are shown.
                if (!task.isSuccessful()) {
                    timber.log.Timber.e(task.getException());
                    MeanderApplication.logException(task.getException());
                    return;
                }

                PlacePhotoMetadataResponse response = task.getResult();
                PlacePhotoPagerAdapter.this.photoBuffer = response.getPhotoMetadata();
                // getCount follows the buffer's size, so the pager shows one page per photo.
                PlacePhotoPagerAdapter.this.photoCount = PlacePhotoPagerAdapter.this.photoBuffer.getCount();
                PlacePhotoPagerAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
