/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Play services maps 15): a plain
 * background with no tiles. Each marker of its GoogleMap is a label (a TextView with the marker's
 * title, tagged with the Marker) placed by a Web Mercator projection around the camera target;
 * tapping a label counts as tapping the marker's info window.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final float MAX_ZOOM = 21;

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4DC);
    }

    /**
     * Restores the camera that onSaveInstanceState wrote, if any.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("camera_zoom")) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(savedInstanceState.getDouble("camera_latitude"),
                            savedInstanceState.getDouble("camera_longitude")),
                    savedInstanceState.getFloat("camera_zoom")));
        }
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // Nothing loads or runs behind the plain background, so the lifecycle calls have no work.

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble("camera_latitude", camera.target.latitude);
        outState.putDouble("camera_longitude", camera.target.longitude);
        outState.putFloat("camera_zoom", camera.zoom);
    }

    void addMarkerLabel(final Marker marker) {
        TextView label = new TextView(getContext());
        label.setText(marker.getTitle());
        label.setBackgroundColor(Color.WHITE);
        label.setTag(marker);
        label.setOnClickListener(v -> map.onMarkerLabelClick(marker));
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The zoom at which the bounds fit inside this view less the padding; the current zoom while
     * the view has no size yet.
     */
    float fitZoom(LatLngBounds bounds, int padding, float currentZoom) {
        if (getWidth() == 0 || getHeight() == 0) {
            return currentZoom;
        }
        double tile = 256 * getResources().getDisplayMetrics().density;
        double spanX = worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude);
        double spanY = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
        double zoomX = log2(Math.max(getWidth() - 2 * padding, 1) / (spanX * tile));
        double zoomY = log2(Math.max(getHeight() - 2 * padding, 1) / (spanY * tile));
        return (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
    }

    /**
     * Puts each marker label with its bottom centre on the marker's position.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        CameraPosition camera = map.getCameraPosition();
        double scale = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        for (int i = 0; i < getChildCount(); i++) {
            View label = getChildAt(i);
            LatLng position = ((Marker) label.getTag()).getPosition();
            int x = (int) Math.round(getWidth() / 2.0
                    + (worldX(position.longitude) - worldX(camera.target.longitude)) * scale);
            int y = (int) Math.round(getHeight() / 2.0
                    + (worldY(position.latitude) - worldY(camera.target.latitude)) * scale);
            int width = label.getMeasuredWidth();
            label.layout(x - width / 2, y - label.getMeasuredHeight(), x - width / 2 + width, y);
        }
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
