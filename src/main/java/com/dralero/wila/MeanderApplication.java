package com.dralero.wila;

import android.app.Application;
import android.content.Context;

import com.dralero.wila.analytics.CrashlyticsTracker;
import com.dralero.wila.data.RemoteConfig;
import com.google.firebase.FirebaseApp;

import io.branch.referral.Branch;
import timber.log.Timber;

/**
 * Starts logging, the two Firebase apps, remote config and Branch, and reports errors through the
 * analytics tracker.
 */
public class MeanderApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        // Trees are static, so a second Application in the same process plants no second tree.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        // The default app holds the database and remote config; "secondary" holds the second auth.
        FirebaseApp.initializeApp(this);
        FirebaseApp.initializeApp(this, FirebaseApp.getInstance().getOptions(), "secondary");
        RemoteConfig.initialize();
        Branch.getAutoInstance(this);
    }

    /**
     * The running application, for helpers that load images without a context of their own.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static void logException(Throwable t) {
        logError(t.getMessage(), t);
    }

    public static void logError(String message, Throwable t) {
        new CrashlyticsTracker().logError(message, t);
    }
}
