/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services maps 15): told
 * when MapView.getMapAsync has a GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
