/*
 * Stand-in for the Facebook SDK's com.facebook.internal.Utility: the two helpers that the
 * project's com/facebook/appevents copies call.
 */
package com.facebook.internal;

public final class Utility {

    private Utility() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static <T> boolean areObjectsEqual(T a, T b) {
        return a == null ? b == null : a.equals(b);
    }
}
