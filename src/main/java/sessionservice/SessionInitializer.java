/*
 * Singleton that prepares session dependencies. initialize always starts the feature flag manager,
 * and configures flags for a store only when the launching intent carries both a client key and a
 * store id. onAction attaches one of the event endpoints.
 */
package sessionservice;

import android.content.Context;
import android.content.Intent;

import app.events.EventClient;
import app.events.EventServer;
import app.featureflag.FeatureFlagManager;
import app.logging2.Logger2;

public class SessionInitializer {

    private static String TAG = "SMInitializeDependency";

    /**
     * Holder class defers creating the instance until getInstance first runs, and class
     * initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        static final SessionInitializer INSTANCE = new SessionInitializer();
    }

    public static SessionInitializer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns true only when both extras are present. For example, an intent with ClientKey but no
     * StoreId returns false, and the flag manager is initialized but not configured for a store.
     */
    public boolean initialize(Context context, Intent intent) {
        boolean result = false;

        FeatureFlagManager.getInstance().initialize(context);

        String clientKey = intent.getStringExtra("ClientKey");
        String storeId = intent.getStringExtra("StoreId");
        if (clientKey != null && storeId != null) {
            FeatureFlagManager.getInstance().configureForStore(context, clientKey, storeId);
            Logger2.debug(TAG, "FeatureFlag Initialized ");
            result = true;
        }

        return result;
    }

    /**
     * 0 attaches the event server and 1 the event client; any other value does
     * nothing.
     */
    public void onAction(int launchReason) {
        switch(launchReason) {
            case 0:
                EventServer.getInstance().attach();
                break;

            case 1:
                EventClient.getInstance().attach();
                break;
        }
    }
    private SessionInitializer() {}
}
