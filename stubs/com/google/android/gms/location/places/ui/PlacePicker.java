/*
 * Stand-in for com.google.android.gms.location.places.ui.PlacePicker (Google Play services places
 * 15): the picker screen is PlaceStandInActivity, listing the places nearest the bounds' centre
 * first; its result Intent holds the picked place id.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {

    private PlacePicker() {
    }

    public static Place getPlace(Context context, Intent intent) {
        return PlaceEntity.find(intent.getStringExtra(PlaceStandInActivity.EXTRA_PLACE_ID));
    }

    public static class IntentBuilder {
        private LatLngBounds bounds;

        public IntentBuilder() {
        }

        public IntentBuilder setLatLngBounds(LatLngBounds latLngBounds) {
            bounds = latLngBounds;
            return this;
        }

        /**
         * Without bounds the places keep their data file order.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(activity, PlaceStandInActivity.class);
            if (bounds != null) {
                LatLng center = bounds.getCenter();
                intent.putExtra(PlaceStandInActivity.EXTRA_CENTER, new double[]{center.latitude, center.longitude});
            }
            return intent;
        }
    }
}
