/*
 * Stand-in screen for the Google Play services places 15 autocomplete and place picker UIs (no
 * library class of that name): lists the places of stubs/data/places.json. For autocomplete
 * (PlaceAutocomplete.IntentBuilder) a text box filters them by name; for the picker
 * (PlacePicker.IntentBuilder) the places nearest the bounds' centre come first. A tap finishes
 * with RESULT_OK and an Intent holding EXTRA_PLACE_ID and a success Status under EXTRA_STATUS.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.internal.PlaceEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the PlaceEntity.all places: with the autocomplete mode extra they are filtered by a
 * case-insensitive name substring, and otherwise sorted by distance from the centre extra, if any.
 * A tap returns the tapped place's id.
 */
public class PlaceStandInActivity extends Activity {
    public static final String EXTRA_PLACE_ID = "place_id";
    public static final String EXTRA_STATUS = "status";
    static final String EXTRA_AUTOCOMPLETE_MODE = "autocomplete_mode";
    static final String EXTRA_CENTER = "center";

    private final List<PlaceEntity> shownPlaces = new ArrayList<>();
    private List<PlaceEntity> places;
    private ArrayAdapter<CharSequence> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        places = PlaceEntity.all();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Only whether the extra is present counts; the mode value is ignored.
        if (getIntent().hasExtra(EXTRA_AUTOCOMPLETE_MODE)) {
            EditText queryInput = new EditText(this);
            queryInput.setHint("Search");
            queryInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    showMatches(s.toString());
                }
            });
            layout.addView(queryInput);
            showMatches("");
        } else {
            double[] center = getIntent().getDoubleArrayExtra(EXTRA_CENTER);
            if (center != null) {
                places.sort(Comparator.comparingDouble(place -> distance(center, place)));
            }
            showMatches("");
        }

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> pick(shownPlaces.get(position)));
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    /**
     * Shows the places whose name contains the query, ignoring case.
     */
    private void showMatches(String query) {
        shownPlaces.clear();
        adapter.clear();
        for (PlaceEntity place : places) {
            if (place.getName().toString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                shownPlaces.add(place);
                adapter.add(place.getName());
            }
        }
    }

    private static float distance(double[] center, PlaceEntity place) {
        float[] results = new float[1];
        Location.distanceBetween(center[0], center[1],
                place.getLatLng().latitude, place.getLatLng().longitude, results);
        return results[0];
    }

    private void pick(PlaceEntity place) {
        // Unlike the library, which can finish with RESULT_ERROR and a failed Status, every pick
        // here succeeds.
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_PLACE_ID, place.getId())
                .putExtra(EXTRA_STATUS, Status.RESULT_SUCCESS));
        finish();
    }
}
