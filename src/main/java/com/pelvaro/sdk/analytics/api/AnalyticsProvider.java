/*
 * Names the analytics back ends that AnalyticsAPI.setInstance passes on to Analytics.init.
 */
package com.pelvaro.sdk.analytics.api;

public enum AnalyticsProvider {
    LOGGER,
    GOOGLE_ANALYTICS,
    FIREBASE;
}
