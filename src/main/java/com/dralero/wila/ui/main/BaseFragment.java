package com.dralero.wila.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.dralero.wila.util.LastLocationSource;
import com.dralero.wila.util.PermissionHelper;
import com.google.android.gms.maps.MapView;

/**
 * Subclasses must call initMapView before onStart; every lifecycle callback uses mapView without a
 * null check.
 */
public abstract class BaseFragment extends Fragment implements com.google.android.gms.maps.d.a_2, com.google.android.gms.maps.f {
    private static final int LOCATION_REQUEST = 1;

    private com.google.android.gms.maps.c_2 googleMap;
    private LastLocationSource locationSource;
    private MapView mapView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationSource = new LastLocationSource(n().getApplicationContext());
    }

    public void initMapView(MapView map, Bundle savedInstanceState) {
        mapView = map;
        // The map's state lives in its own bundle under map_view_bundle, written by
        // onSaveInstanceState.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle("map_view_bundle") : null;
        mapView.a(mapViewSavedInstanceState);
        mapView.a(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.c();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.a();
        // Updates restart on each resume and stop on pause, but only once googleMap is set and
        // googleMap.c() is true.
        startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.b();
        locationSource.deactivate();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.d();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.e();
        // Cleared so enableMyLocation and startLocationUpdates skip the map after destruction.
        googleMap = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a map_view_bundle already in outState, else adds a new one before mapView writes
        // into it.
        Bundle mapViewBundle = outState.getBundle("map_view_bundle");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("map_view_bundle", mapViewBundle);
        }
        mapView.b(mapViewBundle);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.f();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST:
                if (PermissionHelper.wasPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    enableMyLocation();
                }
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void a(com.google.android.gms.maps.c_2 map) {
        googleMap = map;
        enableMyLocation();
    }

    private void enableMyLocation() {
        if (p() == null) return;

        // Without fine location permission a request goes out, and onRequestPermissionsResult
        // calls this again once granted.
        if (android.support.v4.a.a_2.a(n(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, LOCATION_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (googleMap != null) {
            googleMap.a(locationSource);
            googleMap.a(true);
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        if (googleMap != null && googleMap.c()) {
            locationSource.activate(this);
        }
    }

    public final com.google.android.gms.maps.c_2 getGoogleMap() {
        return googleMap;
    }
}
