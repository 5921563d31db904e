package com.dralero.wila.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dralero.wila.R;
import com.google.android.gms.location.places.a.d;
import com.google.android.gms.location.places.e;

/**
 * Keeps the adapter handed to a(adapter). When the search text becomes empty, it passes the
 * adapter a null place.
 */
public class PlaceSearchFragment extends d {
    private com.google.android.gms.location.places.a.c_2 autocompleteAdapter;
    private EditText searchInput;

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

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
                // The adapter is still null if text changes before a(adapter) is called. Only a
                // fully empty field reports no place; partial edits don't.
                if (autocompleteAdapter != null && s.length() == 0) {
                    // The cast selects the overload taking an e.
                    autocompleteAdapter.a((e) null);
                }
            }
        });
    }

    @Override
    public void a(com.google.android.gms.location.places.a.c_2 adapter) {
        super.a(adapter);
        autocompleteAdapter = adapter;
    }

    public void clearSearch() {
        // A null text becomes an empty Editable, so afterTextChanged also sends the adapter a null
        // place.
        searchInput.setText(null);
    }
}
