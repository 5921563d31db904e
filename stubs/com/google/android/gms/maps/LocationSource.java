/*
 * Stand-in for com.google.android.gms.maps.LocationSource (Google Play services maps 15): a source
 * of location fixes for the map's my-location layer.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
