package com.pelvaro.sdk.analytics.api;

import android.os.Bundle;

/**
 * Helper class to set properties and send analytics events
 *
 */
public class SecureStorageAnalyticsHelper {
    /**
     * Wrapper Around AnalyticsAPI.class setUserProperty() method.
     *
     * Ignores Exception and NoClassDefFoundError thrown while setting the property.
     */
    public static void setUserPropertySafely(String name, String value) {
        // NoClassDefFoundError is caught as well, so property updates are silently skipped when
        // analytics classes are not present at runtime.
        try{
            AnalyticsAPI.setUserProperty(name,value);
        }catch (Exception | NoClassDefFoundError e){
            // do nothing
        }

    }
    /**
     * Wrapper Around AnalyticsAPI.class logEvent() method.
     *
     * Ignores Exception and NoClassDefFoundError thrown while logging the event.
     */
    public static void logEventSafely(String category, String action, Bundle bundle) {
        try {
            // Unlike AnalyticsHelper.logEvent, this adds no common info to the bundle.
            AnalyticsAPI.logEvent(category, action, bundle);
        } catch (Exception | NoClassDefFoundError e) {
            // do nothing
        }

    }
}
