package com.pelvaro.sdk.analytics.api;

import android.content.Context;
import android.os.Bundle;

import analytics2.Analytics;

/**
 * The Analytics API acts as an adapter for the selected analytics provider.
 *
 *
 * This class defines methods that you can use for logging events and setting tracking details.
 */
class AnalyticsAPI {

    /**
     * Protected so only subclasses and package classes create it; all members are static.
     */
    protected AnalyticsAPI() {}

    /**
     * Log event with specified category, action and additional info.
     * For further details how to set different types of common parameters use setCommonParams method.
     *
     * @param category Action Category
     * @param action   Action
     * @param params   Additional details
     */
    protected static void logEvent(final String category, final String action, final Bundle params) {
        // Every method forwards straight to Analytics with no null checks or error handling, so
        // exceptions from it reach the caller.
        Analytics.logEvent(category, action, params);
    }

    /**
     *  Saves unique identifier used to distinguish particular user, device or application instance
     *
     * @param clientId A unique identifier set by a client.
     */
    protected static void setClientId(final String clientId) {
        Analytics.setTrackingId(clientId);
    }

    /**
     * Adds parameters (custom dimensions) sent with each action
     *
     *
     * This method allows to set arbitrary key value pair of strings.
     *
     *
     * @param params A Bundle holding the arbitrary key value pair of strings.
     */
    protected static void setCommonParams( final Bundle params) {
        Analytics.addSharedParams(params);
    }

    /**
     * Assign an instance of analytics implementation for the given provider.
     *
     * @param context Application context.
     */
    protected static synchronized void setInstance(final Context context, final AnalyticsProvider provider) {
        // Synchronized on this class, like setUserProperty, so init does not interleave with
        // property updates made through this class.
        Analytics.init(context,provider);
    }

    /**
     * Set a property that is connected to user.
     * @param propertyName Name of the property
     * @param propertyValue Value of the property
     */
    protected static synchronized void setUserProperty(final String propertyName, final String propertyValue) {
        Analytics.setUserProperty(propertyName, propertyValue);
    }
}
