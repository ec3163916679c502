/*
 * Keeps one process-wide set of flag values. The first getInstance call loads the saved
 * LDFeatures, and refreshFlags replaces that set with freshly fetched flags that expire one day
 * later, saves them, then reports flag events. getFlagStatus and isExpired treat a missing set as
 * not available and expired, so a caller can check isExpired to decide when to call
 * refreshFlagsForUser.
 */
package com.pelvaro.sdk.featureflag.impl;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.LDFeatures;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FlagStore {

    private static final Logger logger = Logger.getLogger("FFAPI-IMPL");

    //One day in milliseconds
    private static final long refreshIntervalMillis = TimeUnit.DAYS.toMillis(1);

    private static FlagStore instance;
    /**
     * Null when loading found nothing. Each successful fetch replaces the whole set.
     */
    LDFeatures features;

    private FlagStore(Context context) {
        this.features = LDFeatures.load(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one store. The context passed on
     * later calls is not used for loading.
     */
    public static synchronized FlagStore getInstance(Context context) {
        if (instance == null) {
            instance = new FlagStore(context);
        }
        return instance;
    }


    public FeatureFlagStatus getFlagStatus(String flagKey) {
        if (this.features == null) {
            return FeatureFlagStatus.NOT_AVAILABLE;
        } else {
            return this.features.getFeatureFlag(flagKey);
        }
    }


    public boolean isExpired() {
        if (this.features == null)
            return true;

        // The comparison is strict, so flags refreshed at time T still count as fresh at exactly T
        // plus 86,400,000 ms.
        return System.currentTimeMillis() > this.features.getExpiryTime();
    }

    public boolean refreshFlagsForUser(Context context, Bundle intentBundle, String managedBy, String provState) {
        FlagUser user = new FlagUser.UserBuilder(context, intentBundle).setManagedBy(managedBy).setProvisioningState(provState).build();
        FlagHttpClient httpClient = new FlagHttpClient(user);
        return this.refreshFlags(context, httpClient);
    }


    boolean refreshFlags(Context context, FlagHttpClient httpClient) {
        logger.enter("refresh feature flags.");

        try {
            Map<String, Boolean> flagMap = httpClient.fetchFlags();
            // The expiry is counted from when the fetch returns, not from when it started.
            long expiryTime = System.currentTimeMillis() + refreshIntervalMillis;
            // A null map from an unparseable response is not stored.
            if (flagMap == null) {
                logger.error("Failed to refresh Feature Flags: no flags returned");
                return false;
            }
            this.features = new LDFeatures(expiryTime, flagMap);
            // The flags are stored and saved before events are sent. If sendEvents then fails, the
            // new flags stay in use but the method still returns false.
            this.features.save(context);
            httpClient.sendEvents(flagMap);
        } catch (FetchException e) {
            logger.error("Failed to refresh Feature Flags", e);
            return false;
        } finally {
            logger.enter("refresh feature flags.");
        }

        return true;
    }


}
