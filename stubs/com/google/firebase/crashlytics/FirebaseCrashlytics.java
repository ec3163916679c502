package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the crash-reporting SDK, which no registry here serves: it holds the collection
 * switch the app sets and writes recorded exceptions to the log while collection is on. Nothing
 * is sent anywhere.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private volatile boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled) {
            Log.e("Crashlytics", "recorded exception", throwable);
        }
    }

    public void log(String message) {
        if (collectionEnabled) {
            Log.i("Crashlytics", message);
        }
    }
}
