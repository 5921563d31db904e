/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a
 * location in the in-memory tree. Writes apply at once (listeners are then told on the main
 * looper); their Tasks complete on the main looper.
 */
package com.google.firebase.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    /**
     * A path relative to this location; "a/b" goes two levels down.
     */
    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /**
     * A child under a new key: keys are unique and each sorts after the ones made before it.
     */
    @NonNull
    public DatabaseReference push() {
        return child(FirebaseDatabase.nextPushKey());
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Writes a String, Boolean, number, Map, List, or plain object (its public getters and fields)
     * here; null or an empty Map removes the data.
     */
    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        return database.write(Collections.singletonMap(path, Values.toTree(value)));
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Writes each value at its relative path below this location, all in one change.
     */
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(child(entry.getKey()).path, Values.toTree(entry.getValue()));
        }
        return database.write(writes);
    }

    static List<String> split(String pathString) {
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }
}
