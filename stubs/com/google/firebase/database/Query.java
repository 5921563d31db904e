/*
 * Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): the data at a
 * location, or with orderByChild(path).equalTo(value) only the children whose child at that path
 * equals the value (children come in key order). Listeners are told on the main looper: at once,
 * then after each change of what the query selects.
 */
package com.google.firebase.database;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final List<String> orderByChild;
    private final Object equalTo;

    Query(FirebaseDatabase database, List<String> path, List<String> orderByChild, Object equalTo) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    @NonNull
    public Query orderByChild(@NonNull String path) {
        return new Query(database, this.path, DatabaseReference.split(path), null);
    }

    @NonNull
    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, value);
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    @NonNull
    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /**
     * The part of the location's data that this query selects.
     */
    Object select(Object data) {
        if (orderByChild == null || equalTo == null || !(data instanceof Map)) {
            return data;
        }
        SortedMap<String, Object> selected = Values.newNode();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) data).entrySet()) {
            if (equalTo.equals(Values.get(child.getValue(), orderByChild))) {
                selected.put((String) child.getKey(), child.getValue());
            }
        }
        return selected.isEmpty() ? null : selected;
    }
}
