/*
 * Stand-in for the Facebook SDK's appevents PersistedEvents, under the short name that the
 * project's com/facebook/a/d.java uses: stored events per token and app id pair.
 */
package com.facebook.appevents;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

class PersistedEvents {
    private final HashMap<AccessTokenAppIdPair, List<AppEvent>> events = new HashMap<>();

    /** keySet */
    Set<AccessTokenAppIdPair> keySet() {
        return events.keySet();
    }

    /** get */
    List<AppEvent> get(AccessTokenAppIdPair key) {
        return events.get(key);
    }
}
