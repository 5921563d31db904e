package com.dralero.wila.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local settings of the app; the secondary Firebase session is signed out with the primary one
 * unless keep_secondary_session is set.
 */
public class AppConfig {
    private final SharedPreferences prefs;

    public AppConfig(Context context) {
        prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public boolean isSecondarySessionKept() {
        return prefs.getBoolean("keep_secondary_session", false);
    }
}
