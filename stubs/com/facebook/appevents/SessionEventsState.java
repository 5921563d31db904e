/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.SessionEventsState, as the project's
 * com/facebook/appevents/AppEventCollection.java uses it: the events gathered for one token and app
 * id pair.
 */
package com.facebook.appevents;

import com.facebook.internal.AttributionIdentifiers;

import java.util.ArrayList;
import java.util.List;

class SessionEventsState {
    private final List<AppEvent> events = new ArrayList<>();
    private final AttributionIdentifiers attributionIdentifiers;
    private final String anonymousAppDeviceGUID;

    SessionEventsState(AttributionIdentifiers identifiers, String anonymousGUID) {
        this.attributionIdentifiers = identifiers;
        this.anonymousAppDeviceGUID = anonymousGUID;
    }

    synchronized void addEvent(AppEvent event) {
        events.add(event);
    }

    synchronized int getAccumulatedEventCount() {
        return events.size();
    }
}
