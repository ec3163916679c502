package app.storeswitch;

import android.content.Context;

import analytics.AnalyticsTracker;

/**
 * What a switch of the global store sets off in the European Union region, where usage tracking
 * waits for the user's choice of store: tracking starts for the store now chosen.
 */
public enum StoreSwitchHandler {
    INSTANCE;

    public void onStoreSwitched(Context context) {
        AnalyticsTracker.getInstance().startTracking(context);
    }
}
