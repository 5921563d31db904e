/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.PersistedEvents, as the project's
 * com/facebook/appevents/AppEventCollection.java uses it: stored events per token and app id pair.
 */
package com.facebook.appevents;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

class PersistedEvents {
    private final HashMap<AccessTokenAppIdPair, List<AppEvent>> events = new HashMap<>();

    Set<AccessTokenAppIdPair> keySet() {
        return events.keySet();
    }

    List<AppEvent> get(AccessTokenAppIdPair key) {
        return events.get(key);
    }
}
