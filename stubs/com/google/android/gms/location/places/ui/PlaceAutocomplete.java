/*
 * Stand-in for com.google.android.gms.location.places.ui.PlaceAutocomplete (Google Play services
 * places 15): the search screen is PlaceStandInActivity, whose result Intent holds the picked place
 * id and a Status.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.internal.PlaceEntity;

/**
 * Opens PlaceStandInActivity in place of the Play services search screen and reads its result
 * extras; unlike the library, build declares the Play services exceptions but never throws them.
 */
public class PlaceAutocomplete {
    public static final int RESULT_ERROR = 2;
    public static final int MODE_FULLSCREEN = 1;

    private PlaceAutocomplete() {
    }

    public static Place getPlace(Context context, Intent intent) {
        return PlaceEntity.find(intent.getStringExtra(PlaceStandInActivity.EXTRA_PLACE_ID));
    }

    public static Status getStatus(Context context, Intent intent) {
        return intent.getParcelableExtra(PlaceStandInActivity.EXTRA_STATUS);
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlaceStandInActivity.class)
                    .putExtra(PlaceStandInActivity.EXTRA_AUTOCOMPLETE_MODE, mode);
        }
    }
}
