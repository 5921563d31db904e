/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps 15): a marker
 * that GoogleMap.addMarker put on the map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private Object tag;

    /**
     * Made by GoogleMap.addMarker (the real constructor is internal as well).
     */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
