/*
 * Stand-in for com.google.android.gms.location.places.Place (Google Play services places 15): a
 * place's details. The TYPE_* values are those of the public reference (TYPE_TOURIST_ATTRACTION
 * excepted: any distinct value).
 */
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * The real interface has more, such as getPhoneNumber, getPriceLevel, getViewport and TYPE_OTHER.
 * Code that uses those does not compile against this interface.
 */
public interface Place {
    int TYPE_AIRPORT = 2;
    int TYPE_AMUSEMENT_PARK = 3;
    int TYPE_AQUARIUM = 4;
    int TYPE_ART_GALLERY = 5;
    int TYPE_ATM = 6;
    int TYPE_BAKERY = 7;
    int TYPE_BANK = 8;
    int TYPE_BAR = 9;
    int TYPE_BEAUTY_SALON = 10;
    int TYPE_BICYCLE_STORE = 11;
    int TYPE_BOOK_STORE = 12;
    int TYPE_BOWLING_ALLEY = 13;
    int TYPE_BUS_STATION = 14;
    int TYPE_CAFE = 15;
    int TYPE_CAMPGROUND = 16;
    int TYPE_CAR_RENTAL = 18;
    int TYPE_CAR_REPAIR = 19;
    int TYPE_CASINO = 21;
    int TYPE_CHURCH = 23;
    int TYPE_CLOTHING_STORE = 25;
    int TYPE_CONVENIENCE_STORE = 26;
    int TYPE_DEPARTMENT_STORE = 29;
    int TYPE_ELECTRONICS_STORE = 32;
    int TYPE_ESTABLISHMENT = 34;
    int TYPE_FLORIST = 37;
    int TYPE_FOOD = 38;
    int TYPE_FURNITURE_STORE = 40;
    int TYPE_GAS_STATION = 41;
    int TYPE_GROCERY_OR_SUPERMARKET = 43;
    int TYPE_GYM = 44;
    int TYPE_HAIR_CARE = 45;
    int TYPE_HARDWARE_STORE = 46;
    int TYPE_HOME_GOODS_STORE = 49;
    int TYPE_HOSPITAL = 50;
    int TYPE_JEWELRY_STORE = 52;
    int TYPE_LAUNDRY = 53;
    int TYPE_LIQUOR_STORE = 56;
    int TYPE_LODGING = 59;
    int TYPE_MEAL_DELIVERY = 60;
    int TYPE_MEAL_TAKEAWAY = 61;
    int TYPE_MOVIE_THEATER = 64;
    int TYPE_MUSEUM = 66;
    int TYPE_NIGHT_CLUB = 67;
    int TYPE_PARK = 69;
    int TYPE_PARKING = 70;
    int TYPE_PHARMACY = 72;
    int TYPE_PLACE_OF_WORSHIP = 74;
    int TYPE_POST_OFFICE = 77;
    int TYPE_RESTAURANT = 79;
    int TYPE_RV_PARK = 81;
    int TYPE_SHOE_STORE = 83;
    int TYPE_SHOPPING_MALL = 84;
    int TYPE_SPA = 85;
    int TYPE_STADIUM = 86;
    int TYPE_STORE = 88;
    int TYPE_SUBWAY_STATION = 89;
    int TYPE_TAXI_STAND = 91;
    int TYPE_TRAIN_STATION = 92;
    int TYPE_ZOO = 96;
    int TYPE_LOCALITY = 1009;
    int TYPE_NATURAL_FEATURE = 1010;
    int TYPE_POLITICAL = 1012;
    int TYPE_POINT_OF_INTEREST = 1013;
    int TYPE_TRANSIT_STATION = 1030;
    int TYPE_TOURIST_ATTRACTION = 1031;

    String getId();

    List<Integer> getPlaceTypes();

    CharSequence getAddress();

    CharSequence getName();

    LatLng getLatLng();

    Uri getWebsiteUri();

    /**
     * The rating from 1.0 to 5.0, or -1 when unknown.
     */
    float getRating();

    CharSequence getAttributions();
}
