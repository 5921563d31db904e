/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): the data
 * at a location or query when a listener was told. It never changes afterwards.
 */
package com.google.firebase.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * The children in key order.
     */
    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    @Nullable
    public String getKey() {
        return ref.getKey();
    }

    /**
     * The data read into the given type: String, Boolean, the number types, or a class with a
     * no-argument constructor whose setters or public fields take the children.
     */
    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return Values.toClass(value, valueType);
    }
}
