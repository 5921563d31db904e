/*
 * Stand-in for com.google.android.gms.location.places.internal.PlaceEntity (Google Play services
 * places 15): the Place behind the interface. Not public API; here it also reads the places of
 * stubs/data/places.json for GeoDataClient and the places.ui classes.
 */
package com.google.android.gms.location.places.internal;

import android.graphics.Color;
import android.net.Uri;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.StubData;

public final class PlaceEntity implements Place {
    private final String id;
    private final String name;
    private final LatLng latLng;
    private final String address;
    private final float rating;
    private final Uri websiteUri;
    private final String attributions;
    private final List<Integer> placeTypes = new ArrayList<>();
    private final List<Integer> photoColors = new ArrayList<>();

    private PlaceEntity(JSONObject entry) throws JSONException {
        id = entry.getString("id");
        name = entry.getString("name");
        latLng = new LatLng(entry.getDouble("lat"), entry.getDouble("lng"));
        address = entry.isNull("address") ? null : entry.getString("address");
        rating = (float) entry.optDouble("rating", -1);
        websiteUri = entry.isNull("website") ? null : Uri.parse(entry.getString("website"));
        attributions = entry.isNull("attributions") ? null : entry.getString("attributions");
        JSONArray types = entry.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            placeTypes.add(typeOf(types.getString(i)));
        }
        JSONArray photos = entry.getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            photoColors.add(Color.parseColor(photos.getJSONObject(i).getString("color")));
        }
    }

    /**
     * Every place of places.json, in file order.
     */
    public static List<PlaceEntity> all() {
        try {
            JSONArray entries = StubData.json("places.json").getJSONArray("places");
            List<PlaceEntity> places = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                places.add(new PlaceEntity(entries.getJSONObject(i)));
            }
            return places;
        } catch (JSONException e) {
            throw new IllegalStateException("Bad stand-in data file places.json", e);
        }
    }

    /**
     * The place with this id, or null if places.json has none.
     */
    public static PlaceEntity find(String id) {
        for (PlaceEntity place : all()) {
            if (place.id.equals(id)) {
                return place;
            }
        }
        return null;
    }

    /**
     * The colours of the place's photos, in file order.
     */
    public List<Integer> getPhotoColors() {
        return photoColors;
    }

    // A type name such as "book_store" stands for Place.TYPE_BOOK_STORE.
    private static int typeOf(String name) {
        try {
            return Place.class.getField("TYPE_" + name.toUpperCase(Locale.US)).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException("Unknown place type " + name, e);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<Integer> getPlaceTypes() {
        return placeTypes;
    }

    @Override
    public CharSequence getAddress() {
        return address;
    }

    @Override
    public CharSequence getName() {
        return name;
    }

    @Override
    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public Uri getWebsiteUri() {
        return websiteUri;
    }

    @Override
    public float getRating() {
        return rating;
    }

    @Override
    public CharSequence getAttributions() {
        return attributions;
    }
}
