/*
 * Stand-in for Crashlytics Answers' com.crashlytics.android.answers.CustomEvent: an event name
 * with attributes in the order they were put; toString() is name + " " + attributes.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String eventName;
    private final Map<String, Object> customAttributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    /** A null value is kept as null. */
    public CustomEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
        return this;
    }

    /** For example "search {location=sf, is_map_showing=1}". */
    @Override
    public String toString() {
        return eventName + " " + customAttributes;
    }
}
