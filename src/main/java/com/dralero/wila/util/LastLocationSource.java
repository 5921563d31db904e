package com.dralero.wila.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.LocationSource;

import timber.log.Timber;

/**
 * Feeds the map the newest last known location of the enabled providers, then their updates, from
 * the system LocationManager.
 */
public class LastLocationSource implements LocationSource, LocationListener {
    private static final long MIN_UPDATE_TIME_MS = 10000;
    private static final float MIN_UPDATE_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private OnLocationChangedListener listener;

    public LastLocationSource(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        this.listener = listener;
        try {
            Location lastLocation = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
                // Registering this same listener again replaces its earlier registration.
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, this);
            }
            if (lastLocation != null) {
                listener.onLocationChanged(lastLocation);
            }
        } catch (SecurityException e) {
            Timber.w(e, "No location permission");
        }
    }

    @Override
    public void deactivate() {
        locationManager.removeUpdates(this);
        listener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    // Abstract before API 30, so they stay even though nothing here needs them.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
