/*
 * Stand-in for the Facebook SDK's appevents PersistedEvents, under the short name that the
 * project's com/facebook/a/d.java uses: stored events per token and app id pair.
 */
package com.facebook.appevents;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

class k {
    private final HashMap<a_2, List<c_2>> events = new HashMap<>();

    /** keySet */
    Set<a_2> a() {
        return events.keySet();
    }

    /** get */
    List<c_2> a(a_2 key) {
        return events.get(key);
    }
}
