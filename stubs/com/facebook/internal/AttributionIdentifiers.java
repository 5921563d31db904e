/*
 * Stand-in for the Facebook SDK's com.facebook.internal.AttributionIdentifiers: the device's
 * attribution ids; the stand-in knows none, so it is an empty holder.
 */
package com.facebook.internal;

import android.content.Context;

public class AttributionIdentifiers {

    public static AttributionIdentifiers getAttributionIdentifiers(Context context) {
        return new AttributionIdentifiers();
    }
}
