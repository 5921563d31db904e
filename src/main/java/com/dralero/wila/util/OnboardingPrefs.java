package com.dralero.wila.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * First-run flags; cleared on sign-out so the next user sees the prompts again.
 */
public class OnboardingPrefs {
    private static final String PREFS = "onboarding";
    private static final String KEY_CREATE_LIST_SHOWN = "create_list_shown";

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    public static boolean wasCreateListShown(Context context) {
        return prefs(context).getBoolean(KEY_CREATE_LIST_SHOWN, false);
    }

    public static void setCreateListShown(Context context) {
        prefs(context).edit().putBoolean(KEY_CREATE_LIST_SHOWN, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
