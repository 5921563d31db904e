/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): an
 * in-memory tree for the default FirebaseApp, first filled from stubs/data/database.json.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import standin.StubData;

public class FirebaseDatabase {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Map<FirebaseApp, FirebaseDatabase> instances = new WeakHashMap<>();
    private static long lastPushTime;
    private static long pushCounter;

    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase(Object root) {
        this.root = root;
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        FirebaseDatabase database;
        synchronized (instances) {
            database = instances.get(app);
            if (database != null) {
                return database;
            }
            // Unlike Firebase, which syncs with its server, this database starts from the bundled
            // JSON file's contents and keeps every later write only in memory.
            database = new FirebaseDatabase(Values.toTree(StubData.json("database.json")));
            instances.put(app, database);
        }
        return database;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /**
     * Applies the writes (tree values by absolute path) as one change, then tells each listener
     * whose selected data changed.
     */
    Task<Void> write(Map<List<String>, Object> writes) {
        synchronized (this) {
            for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
                root = Values.set(root, write.getKey(), 0, write.getValue());
            }
            for (Registration registration : registrations) {
                Object selected = registration.query.select(Values.get(root, registration.query.path));
                if (!Objects.equals(selected, registration.last)) {
                    registration.last = selected;
                    deliver(registration, selected);
                }
            }
        }
        // The Task completes on the main looper right after the local apply and never fails,
        // whereas Firebase completes it only once the server accepts the write.
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    synchronized void addListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        registration.last = query.select(Values.get(root, query.path));
        registrations.add(registration);
        deliver(registration, registration.last);
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registrations.remove(i);
            }
        }
    }

    private void deliver(final Registration registration, final Object selected) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    // A listener removed before its turn is not told.
                    if (!registrations.contains(registration)) {
                        return;
                    }
                }
                registration.listener.onDataChange(
                        new DataSnapshot(registration.query.getRef(), selected));
            }
        });
    }

    /**
     * 8 characters of time in milliseconds, then 12 of a counter, from an alphabet in ASCII
     * order, so later keys sort after earlier ones.
     */
    static synchronized String nextPushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        pushCounter++;
        char[] key = new char[20];
        long time = lastPushTime;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        // The last 12 characters encode a process-wide counter, where Firebase uses random
        // characters.
        long counter = pushCounter;
        for (int i = 19; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt((int) (counter % 64));
            counter /= 64;
        }
        return new String(key);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
