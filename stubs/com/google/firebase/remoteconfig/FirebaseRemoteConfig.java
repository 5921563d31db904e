/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config):
 * the default app's config. fetch loads stubs/data/remote_config.json (at most once per cache
 * expiration, unless in developer mode) and completes its Task on the main looper;
 * activateFetched makes the fetched values the ones that getLong reads.
 */
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

import standin.StubData;

public class FirebaseRemoteConfig {

    public static final long DEFAULT_VALUE_FOR_LONG = 0L;

    private static final Map<FirebaseApp, FirebaseRemoteConfig> instances = new WeakHashMap<>();

    private FirebaseRemoteConfigSettings settings =
            new FirebaseRemoteConfigSettings.Builder().build();
    private JSONObject fetched;
    private long fetchedAtMillis;
    private boolean fetchedActivated;
    private JSONObject active = new JSONObject();

    private FirebaseRemoteConfig() {
    }

    @NonNull
    public static FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (instances) {
            FirebaseRemoteConfig config = instances.get(app);
            if (config == null) {
                config = new FirebaseRemoteConfig();
                instances.put(app, config);
            }
            return config;
        }
    }

    public synchronized void setConfigSettings(@NonNull FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    @NonNull
    public Task<Void> fetch(final long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseRemoteConfig.this) {
                    long now = System.currentTimeMillis();
                    boolean cached = fetched != null && !settings.isDeveloperModeEnabled()
                            && now - fetchedAtMillis < cacheExpirationSeconds * 1000;
                    if (!cached) {
                        try {
                            // Values are read from a bundled JSON file rather than from the Remote
                            // Config service, so a failed read is the only way this Task fails.
                            fetched = StubData.json("remote_config.json");
                        } catch (RuntimeException e) {
                            source.setException(e);
                            return;
                        }
                        fetchedAtMillis = now;
                        fetchedActivated = false;
                    }
                }
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /**
     * True when fetched values not yet active became active.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null || fetchedActivated) {
            return false;
        }
        active = fetched;
        fetchedActivated = true;
        return true;
    }

    public synchronized long getLong(@NonNull String key) {
        Object value = active.opt(key);
        if (value != null) {
            try {
                return Long.parseLong(String.valueOf(value));
            } catch (NumberFormatException e) {
                // Not a whole number: the default below.
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }
}
