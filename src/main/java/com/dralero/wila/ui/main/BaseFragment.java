/*
 * Hosts a Google MapView for subclasses and shows the device location on it once fine-location
 * permission is granted. A subclass must call initMapView before onStart, because onStart, the
 * later lifecycle overrides and onSaveInstanceState all use mapView without a null check.
 * onMapReady stores the map and calls enableMyLocation. That either asks for permission, whose
 * answer comes back through onRequestPermissionsResult and retries enableMyLocation, or installs
 * locationSource and turns on the my-location layer. Location fixes go to this fragment as
 * OnLocationChangedListener, and onLocationChanged is left abstract for subclasses.
 */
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

public abstract class BaseFragment extends Fragment implements com.google.android.gms.maps.LocationSource.OnLocationChangedListener, com.google.android.gms.maps.OnMapReadyCallback {
    /**
     * Request code that ties the permission request in enableMyLocation to its answer in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST = 1;

    private com.google.android.gms.maps.GoogleMap googleMap;
    private LastLocationSource locationSource;
    private MapView mapView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationSource = new LastLocationSource(getContext().getApplicationContext());
    }

    public void initMapView(MapView map, Bundle savedInstanceState) {
        mapView = map;
        // The map view's state lives in its own sub-bundle under "map_view_bundle", the key
        // onSaveInstanceState writes; on first creation the map view gets null.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle("map_view_bundle") : null;
        mapView.onCreate(mapViewSavedInstanceState);
        // Asynchronous: onMapReady fires later, so googleMap stays null until then and getMap can
        // return null.
        mapView.getMapAsync(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Updates restart on each resume and stop on pause, but only once googleMap is set and
        // googleMap.isMyLocationEnabled() is true.
        startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Updates stop on every pause; onResume restarts them through startLocationUpdates.
        locationSource.deactivate();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // With the map cleared, startLocationUpdates and the final branch of enableMyLocation do
        // nothing after destruction.
        googleMap = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a sub-bundle already under the key, otherwise creates one and attaches it before
        // the map view writes into it.
        Bundle mapViewBundle = outState.getBundle("map_view_bundle");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("map_view_bundle", mapViewBundle);
        }
        mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST:
                // Only a grant of ACCESS_FINE_LOCATION retries; a denial leaves the my-location
                // layer off and asks nothing more.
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
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        googleMap = map;
        enableMyLocation();
    }

    private void enableMyLocation() {
        // A detached fragment has no activity or context to check the permission against.
        if (getActivity() == null) return;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, LOCATION_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (googleMap != null) {
            googleMap.setLocationSource(locationSource);
            googleMap.setMyLocationEnabled(true);
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        if (googleMap != null && googleMap.isMyLocationEnabled()) {
            locationSource.activate(this);
        }
    }

    public final com.google.android.gms.maps.GoogleMap getMap() {
        return googleMap;
    }
}
