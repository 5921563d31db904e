package com.dralero.wila.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dralero.wila.R;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;

/**
 * Keeps the adapter handed to setOnPlaceSelectedListener(adapter). When the search text becomes empty, it passes the
 * adapter a null place.
 */
public class PlaceSearchFragment extends SupportPlaceAutocompleteFragment {
    private com.google.android.gms.location.places.ui.PlaceSelectionListener autocompleteAdapter;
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
                // The adapter is still null if text changes before setOnPlaceSelectedListener(adapter) is called. Only a
                // fully empty field reports no place; partial edits don't.
                if (autocompleteAdapter != null && s.length() == 0) {
                    autocompleteAdapter.onPlaceSelected(null);
                }
            }
        });
    }

    @Override
    public void setOnPlaceSelectedListener(com.google.android.gms.location.places.ui.PlaceSelectionListener adapter) {
        super.setOnPlaceSelectedListener(adapter);
        autocompleteAdapter = adapter;
    }

    public void clearSearch() {
        // A null text becomes an empty Editable, so afterTextChanged also sends the adapter a null
        // place.
        searchInput.setText(null);
    }
}
