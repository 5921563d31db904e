/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger, as the project's
 * com/facebook/appevents/AppEventCollection.java uses it: only the anonymous device id, made once
 * and kept in the app's preferences.
 */
package com.facebook.appevents;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

class AppEventsLogger {

    static synchronized String getAnonymousAppDeviceGUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE);
        String guid = preferences.getString("anonymousAppDeviceGUID", null);
        if (guid == null) {
            guid = "XZ" + UUID.randomUUID().toString();
            preferences.edit().putString("anonymousAppDeviceGUID", guid).apply();
        }
        return guid;
    }
}
