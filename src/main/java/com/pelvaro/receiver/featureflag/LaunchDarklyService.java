/*
 * A singleton that keeps one LaunchDarklyProvider per store id in a static map and routes feature
 * requests to it. init chooses the refresh interval and SDK key, then starts a fixed-rate timer
 * whose ticks refresh every provider. createUser registers a provider for a new store and
 * refreshes it once on a background thread. Feature keys arrive as "storeId:featureName". init
 * should run before createUser so that providers receive the chosen key rather than null.
 */
package com.pelvaro.receiver.featureflag;

import android.content.Context;

import com.pelvaro.ctxandroidsdk.CtxObfuscationHelper;

import app.logging2.Logger2;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LaunchDarklyService {
    private static final String TAG = "f";
    private static LaunchDarklyService instance;
    private static boolean obfuscationEnabled = true;
    /**
     * Keyed by store id, with at most one provider per store because createUser skips ids already
     * present.
     */
    private static HashMap<String, LaunchDarklyProvider> providers = new HashMap<>();
    /**
     * Held in milliseconds: 7200000 is two hours. init keeps two hours for production and sets
     * 60000, one minute, otherwise.
     */
    private static long refreshIntervalMillis = 7200000;
    private String sdkKey = null;

    public interface FeatureCallback {
        void onResult(Object value);
    }

    private LaunchDarklyService() {
        Logger2.debug(TAG, "Creating LaunchDarklyService instance");
    }

    /**
     * For "store1:flagA" this returns "flagA". A key without a colon throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getFeatureName(String storeFeatureKey) {
        return storeFeatureKey.split(":")[1];
    }

    /**
     * Creates the instance lazily, taking the class lock only while it is still null.
     */
    public static LaunchDarklyService getInstance() {
        if (instance == null) {
            synchronized (LaunchDarklyService.class) {
                if (instance == null) {
                    instance = new LaunchDarklyService();
                }
            }
        }
        return instance;
    }

    private String getStoreId(String storeFeatureKey) {
        return storeFeatureKey.split(":")[0];
    }

    private static void updateFeaturesForUser(final String storeId, final Context context) {
        Logger2.debug(TAG, "CreateUser update features for " + storeId);
        // Goes through the static instance, which exists by now because createUser is called on
        // it.
        instance.updateFeatures(storeId, context, true);
    }

    private void startPeriodicUpdates(final Context context) {
        // Each call makes a new Timer whose first run has no delay. It repeats at the interval
        // value read when scheduling.
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LaunchDarklyService.this.onRefreshTick(this, context);
            }
        }, 0, refreshIntervalMillis);
    }

    public void createUser(Context context, final String storeId, String customPropertiesJson, String featuresJson, String userKey) {
        Logger2.debug(TAG, "CreateUser for store " + storeId);
        // Only the first createUser for a store has any effect; later calls with other JSON or
        // another user key are ignored.
        if (providers.get(storeId) == null) {
            providers.put(storeId, new LaunchDarklyProvider(context, storeId, customPropertiesJson, featuresJson, obfuscateKeyIfNeeded(this.sdkKey), refreshIntervalMillis, userKey));
            final Context context2 = context;
            // The initial forced refresh runs off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LaunchDarklyService.updateFeaturesForUser(storeId, context2);
                }
            }).start();
        }
    }

    /**
     * isProductionBuild is unboxed, so passing null throws NullPointerException.
     */
    public void init(final Context context, Boolean isProductionBuild) {
        Logger2.debug(TAG, "Creating LaunchDarklyService Init Context");
        if (isProductionBuild.booleanValue()) {
            Logger2.debug(TAG, "LaunchDarklyService isProductionBuild true");
            refreshIntervalMillis = 7200000;
            this.sdkKey = "DzDCQ*)efhALGT\\065oK|%~/e>olH~Z/2>mr{QU0";
        } else {
            Logger2.debug(TAG, "LaunchDarklyService isProductionBuild false");
            refreshIntervalMillis = 60000;
            this.sdkKey = "DzDCOX/5<krzGUX5b5ouPU~/dfDlMz*\\cfBDI~#,";
        }
        // Scheduling happens on a separate thread, and the first tick fires at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LaunchDarklyService.this.startPeriodicUpdates(context);
            }
        }).start();
    }

    /**
     * When the store has no provider, the callback is never registered and so never invoked.
     */
    public void requestFeature(String storeFeatureKey, FeatureCallback featureCallback) {
        String storeId = getStoreId(storeFeatureKey);
        String featureName = getFeatureName(storeFeatureKey);
        if (!(storeId == null || providers.get(storeId) == null)) {
            providers.get(storeId).addListener(featureName, featureCallback);
        }
    }

    /**
     * Receives its own TimerTask so it can cancel its schedule; once cancelled, no further ticks
     * run for that timer. Otherwise it force-refreshes all stores by passing a null store id.
     */
    public void onRefreshTick(TimerTask t, final Context context) {
        // Handling Periodic timer for Launch Darkly Provider only for the Stores which are enabled for it
        if (!(launchdarkly.LaunchDarklyProvider.Companion.getInstance().shouldTurnOn(context))) {
            t.cancel();
            Logger2.warn(TAG, "Launch Darkly Timer Task has been cancelled as its disabled for some store");
            return;
        }
        LaunchDarklyService.instance.updateFeatures(null, context, true);
    }

    /**
     * Returns null for a null store id or a store without a provider.
     */
    public Object getFeatureValue(String storeId, String featureName) {
        if (storeId == null || providers.get(storeId) == null) {
            return null;
        }
        return providers.get(storeId).getFeatureValue(featureName);
    }

    String obfuscateKeyIfNeeded(String key) {
        return obfuscationEnabled ? CtxObfuscationHelper.unobfuscate(key) : key;
    }

    // A null store id refreshes every known store
    synchronized void updateFeatures(String storeId, Context context, boolean force) {
        Logger2.debug(TAG, "LaunchDarklyService updateFeatures" + storeId);
        if (storeId != null) {
            if (providers.get(storeId) != null) {
                providers.get(storeId).refreshFeatures(context, force);
            }
        } else {
            if (providers != null) {
                for (String key : providers.keySet()) {
                    if (key != null && providers.get(key) != null) {
                        providers.get(key).refreshFeatures(context, force);
                    }
                }
            }
        }
    }
}
