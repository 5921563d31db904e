package com.dralero.wila.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.data.lists.GeoPoint;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoResponse;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

import static com.google.android.gms.location.places.Place.*;

public class PlaceUtils {

    /**
     * The app's category of each Google place type that has one; other types say nothing.
     */
    private static final Map<Integer, Integer> CATEGORY_BY_TYPE = new HashMap<>();

    static {
        putCategory(Place.CATEGORY_ATTRACTION, TYPE_AMUSEMENT_PARK, TYPE_AQUARIUM, TYPE_ART_GALLERY,
                TYPE_CAMPGROUND, TYPE_CHURCH, TYPE_MUSEUM, TYPE_NATURAL_FEATURE, TYPE_PARK,
                TYPE_PLACE_OF_WORSHIP, TYPE_STADIUM, TYPE_ZOO);
        putCategory(Place.CATEGORY_DINING, TYPE_BAKERY, TYPE_CAFE, TYPE_FOOD, TYPE_MEAL_DELIVERY,
                TYPE_MEAL_TAKEAWAY, TYPE_RESTAURANT);
        putCategory(Place.CATEGORY_LODGING, TYPE_LODGING, TYPE_RV_PARK);
        putCategory(Place.CATEGORY_NIGHTLIFE, TYPE_BAR, TYPE_BOWLING_ALLEY, TYPE_CASINO,
                TYPE_MOVIE_THEATER, TYPE_NIGHT_CLUB);
        putCategory(Place.CATEGORY_SERVICE, TYPE_ATM, TYPE_BANK, TYPE_BEAUTY_SALON, TYPE_CAR_REPAIR,
                TYPE_GAS_STATION, TYPE_GYM, TYPE_HAIR_CARE, TYPE_HOSPITAL, TYPE_LAUNDRY,
                TYPE_PHARMACY, TYPE_POST_OFFICE, TYPE_SPA);
        putCategory(Place.CATEGORY_SHOPPING, TYPE_BICYCLE_STORE, TYPE_BOOK_STORE,
                TYPE_CLOTHING_STORE, TYPE_CONVENIENCE_STORE, TYPE_DEPARTMENT_STORE,
                TYPE_ELECTRONICS_STORE, TYPE_FLORIST, TYPE_FURNITURE_STORE,
                TYPE_GROCERY_OR_SUPERMARKET, TYPE_HARDWARE_STORE, TYPE_HOME_GOODS_STORE,
                TYPE_JEWELRY_STORE, TYPE_LIQUOR_STORE, TYPE_SHOE_STORE, TYPE_SHOPPING_MALL,
                TYPE_STORE);
        putCategory(Place.CATEGORY_TRANSPORTATION, TYPE_AIRPORT, TYPE_BUS_STATION, TYPE_CAR_RENTAL,
                TYPE_PARKING, TYPE_SUBWAY_STATION, TYPE_TAXI_STAND, TYPE_TRAIN_STATION,
                TYPE_TRANSIT_STATION);
    }

    private static void putCategory(int category, int... types) {
        for (int type : types) {
            CATEGORY_BY_TYPE.put(type, category);
        }
    }

    /**
     * What "open in maps" needs of a Google place.
     */
    public static class PlaceInfo {
        public final String id;
        public final double lat;
        public final double lng;
        public final String name;

        public PlaceInfo(String id, double lat, double lng, String name) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            this.name = name;
        }
    }

    /**
     * A Google Maps link to the point, with the name as the pin's label, e.g.
     * https://maps.google.com/?q=37.7614,-122.4241(Tartine%20Bakery).
     */
    public static String buildPlaceUrl(double lat, double lon, String name) {
        return "https://maps.google.com/?q=" + lat + "," + lon + label(name);
    }

    /**
     * "(name)" with the name encoded, parentheses included, or "" without a name.
     */
    private static String label(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return "(" + Uri.encode(name).replace("(", "%28").replace(")", "%29") + ")";
    }

    public static void loadPhoto(GeoDataClient geoClient, PlacePhotoMetadataBuffer photos, int index,
                                 int width, int height, final ImageView imageView) {
        geoClient.getScaledPhoto(photos.get(index), width, height).addOnCompleteListener(new OnCompleteListener<PlacePhotoResponse>() {
            @Override
            public void onComplete(@NonNull Task<PlacePhotoResponse> task) {
                if (task.isSuccessful()) {
                    imageView.setImageBitmap(task.getResult().getBitmap());
                } else {
                    Timber.e(task.getException());
                    MeanderApplication.logException(task.getException());
                }
            }
        });
    }

    /**
     * A new, unsaved entry of the list for the Google place; the first of its types that has a
     * category gives the category, else it is CATEGORY_OTHER.
     */
    public static Place toPlaceEntityWithCategory(String listKey, com.google.android.gms.location.places.Place googlePlace) {
        Place place = new Place(listKey);
        place.setName(googlePlace.getName().toString());
        place.setLocation(toGeoPoint(googlePlace.getLatLng()));
        place.setPlaceId(googlePlace.getId());
        if (googlePlace.getWebsiteUri() != null) {
            place.setUrl(googlePlace.getWebsiteUri().toString());
        }
        int category = Place.CATEGORY_OTHER;
        for (Integer type : googlePlace.getPlaceTypes()) {
            if (CATEGORY_BY_TYPE.containsKey(type)) {
                category = CATEGORY_BY_TYPE.get(type);
                break;
            }
        }
        place.setCategory(category);
        return place;
    }

    /**
     * A new, unsaved list of the user's, named after the Google place and located at it.
     */
    public static MeanderList toListEntity(String uid, com.google.android.gms.location.places.Place googlePlace) {
        MeanderList list = new MeanderList();
        list.setUid(uid);
        list.setTitle(googlePlace.getName().toString());
        list.setPlaceId(googlePlace.getId());
        list.setLocation(toGeoPoint(googlePlace.getLatLng()));
        return list;
    }

    private static GeoPoint toGeoPoint(LatLng latLng) {
        return new GeoPoint(latLng.latitude, latLng.longitude);
    }

    /**
     * Opens the place search full screen; the picked place comes back to the fragment's (without
     * one, the activity's) onActivityResult under requestCode.
     */
    public static void openPlacePicker(Activity activity, Fragment fragment, int requestCode) {
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                    .build(activity);
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Timber.e(e);
            MeanderApplication.logException(e);
            Toast.makeText(activity, R.string.error_google, Toast.LENGTH_SHORT).show();
        }
    }

    public static BitmapDescriptor createMarkerIcon(Context context, @DrawableRes int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Shows the place in a maps app (a geo: link with the name as label), or the maps web page
     * when no app takes geo: links. Nothing happens without a place.
     */
    public static void openInMaps(Activity activity, PlaceInfo placeInfo) {
        if (placeInfo == null) {
            return;
        }
        String point = placeInfo.lat + "," + placeInfo.lng;
        Uri geoUri = Uri.parse("geo:" + point + "?q=" + point + label(placeInfo.name));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, geoUri));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(buildPlaceUrl(placeInfo.lat, placeInfo.lng, placeInfo.name))));
        }
    }
}
