package com.pelvaro.receiver.featureflag;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, per client key, when the features were last fetched, so that a restart does not fetch
 * again within the cache duration.
 */
public class RefreshTimestampStore {
    private static RefreshTimestampStore instance;

    private final SharedPreferences prefs;
    private String clientKey = "";

    private RefreshTimestampStore(Context context) {
        prefs = context.getSharedPreferences("FeatureRefreshTimestamps", Context.MODE_PRIVATE);
    }

    public static synchronized RefreshTimestampStore getInstance(Context context) {
        if (instance == null) {
            instance = new RefreshTimestampStore(context.getApplicationContext());
        }
        return instance;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public long getLastRefreshTime() {
        return prefs.getLong(clientKey, 0L);
    }

    public void setLastRefreshTime(long time) {
        prefs.edit().putLong(clientKey, time).apply();
    }
}
