/*
 * Stand-in for com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment (Google
 * Play services places 15): a search box and a clear button. Tapping the box opens the
 * autocomplete screen (PlaceStandInActivity) with the box's text; the picked place goes to the
 * PlaceSelectionListener and its name into the box.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class SupportPlaceAutocompleteFragment extends Fragment {
    private static final int REQUEST_CODE_AUTOCOMPLETE = 30421;

    private EditText searchInput;
    private PlaceSelectionListener placeSelectionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());

        // The id is an app resource (res/values/ids.xml), so subclasses find the box by R.id.
        searchInput = new EditText(inflater.getContext());
        searchInput.setId(getResources().getIdentifier("place_autocomplete_search_input", "id",
                inflater.getContext().getPackageName()));
        searchInput.setHint("Search");
        searchInput.setFocusable(false);
        searchInput.setOnClickListener(v -> startAutocomplete());
        layout.addView(searchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView clearButton = new TextView(inflater.getContext());
        clearButton.setText("\u2715");
        clearButton.setPadding(24, 24, 24, 24);
        clearButton.setOnClickListener(v -> setText(""));
        layout.addView(clearButton);
        return layout;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        placeSelectionListener = listener;
    }

    public void setText(CharSequence text) {
        searchInput.setText(text);
    }

    private void startAutocomplete() {
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(getActivity());
            intent.putExtra(PlaceStandInActivity.EXTRA_QUERY, searchInput.getText().toString());
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Log.e("Places", "Could not open autocomplete activity", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(getActivity(), data);
                setText(place.getName());
                if (placeSelectionListener != null) {
                    placeSelectionListener.onPlaceSelected(place);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR && placeSelectionListener != null) {
                placeSelectionListener.onError(PlaceAutocomplete.getStatus(getActivity(), data));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
