package com.dralero.wila.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dralero.wila.R;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;

/**
 * Keeps the listener handed to setOnPlaceSelectedListener(listener). When the search text becomes
 * empty, it passes the listener a null place.
 */
public class PlaceSearchFragment extends SupportPlaceAutocompleteFragment {
    private com.google.android.gms.location.places.ui.PlaceSelectionListener placeSelectionListener;
    private EditText searchInput;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchInput = view.findViewById(R.id.place_autocomplete_search_input);

        // Report that no place is selected once the input has been cleared
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Don't need this method
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Don't need this method
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is still null if text changes before
                // setOnPlaceSelectedListener(listener) is called. Only a fully empty field reports
                // no place; partial edits don't.
                if (placeSelectionListener != null && s.length() == 0) {
                    placeSelectionListener.onPlaceSelected(null);
                }
            }
        });
    }

    @Override
    public void setOnPlaceSelectedListener(com.google.android.gms.location.places.ui.PlaceSelectionListener listener) {
        super.setOnPlaceSelectedListener(listener);
        placeSelectionListener = listener;
    }

    public void clearSearch() {
        // A null text becomes an empty Editable, so afterTextChanged also sends the listener a null
        // place.
        searchInput.setText(null);
    }
}
