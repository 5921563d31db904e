/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk: the application id comes from
 * stubs/data/facebook.json and the application context is the running process's Application.
 */
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;

import standin.StubData;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static String getApplicationId() {
        return StubData.json("facebook.json").optString("app_id");
    }

    /**
     * The Application of this process (a new one for each Robolectric test), or null outside an
     * app. Token and profile belong to it, so each new Application starts signed out.
     */
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
