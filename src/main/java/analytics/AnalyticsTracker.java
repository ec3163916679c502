package analytics;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;

import java.util.Map;

import analytics2.Analytics;
import launchdarkly.LaunchDarklyProvider;

/**
 * The app's event tracker. Events go to the provider that Analytics holds, and only while the
 * app has turned collection on (CitrixApplication does at start, unless privacy rules or the
 * UsageStats setting forbid it); until then they are dropped.
 */
public class AnalyticsTracker {

    private static final AnalyticsTracker instance = new AnalyticsTracker();

    private volatile boolean collectionEnabled = false;
    private volatile Context context;

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void setCollectionEnabled(Context context, boolean enabled) {
        this.context = context.getApplicationContext();
        collectionEnabled = enabled;
    }

    /**
     * Category, action and label in the Google Analytics sense; the label goes as parameter
     * "label".
     */
    public void trackEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("label", label);
        send(category, action, params);
    }

    public void trackEvent(String category, String action) {
        send(category, action, null);
    }

    /** An event with its dimensions as parameters. */
    public void trackEvent(String event, Map<String, String> dimensions) {
        Bundle params = new Bundle();
        for (Map.Entry<String, String> dimension : dimensions.entrySet()) {
            params.putString(dimension.getKey(), dimension.getValue());
        }
        send(null, event, params);
    }

    public void trackEvent(String event) {
        send(null, event, null);
    }

    /** A null id clears it. */
    public void setUserId(String userId) {
        if (collectionEnabled) {
            Analytics.setUserProperty("UserId", userId);
        }
    }

    /** Called in the EU region when a store is added or switched to. */
    public void startTracking(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Whether the per-store consent setting (kept with the Launch Darkly store settings) has been
     * saved for the store at this address.
     */
    public static boolean hasGdprInfo(String storeUrl) {
        Context context = instance.context;
        if (context == null) {
            return false;
        }
        String key = LaunchDarklyProvider.Companion.getInstance().launchDarklyKey(storeUrl);
        for (String settingKey : MultiprocessPreferenceHelper.getPreferences(context, "workspace_launchdarkly_pref").getAll().keySet()) {
            if (settingKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private void send(String category, String name, Bundle params) {
        if (collectionEnabled) {
            Analytics.logEvent(category, name, params);
        }
    }
}
