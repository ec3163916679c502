package com.pelvaro.sdk.googleanalytics.api;

import android.content.Context;

import com.pelvaro.sdk.analytics.dispatch.GoogleAnalyticsImpl;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;

/**
 * This is a public API which allows clients to send diagnostics data to Google Analytics.
 */
public abstract class GoogleAnalyticsAPI {
    /**
     * Type of traffic identifier accepted by Google Analytics
     */
    public enum TrackingIdType {
        PRODUCTION,
        QA,
        PLAYGROUND
    }

    /**
     * @return Instance of Google Analytics engine.
     * @throws GoogleAnalyticsException thrown if the instance isn't available
     */
    public static synchronized GoogleAnalyticsAPI getInstance()
            throws GoogleAnalyticsException {
        // Returns whatever instance createInstance last built; initialize() must run first.
        return GoogleAnalyticsImpl.getInstance();
    }

    /**
     *
     * @param context provided to create tracker
     * @param clientId it's needed to generate clients GA ID
     * @return Instance of Google Analytics engine
     * @throws IllegalArgumentException if context or clientId is null
     */
    public static synchronized GoogleAnalyticsAPI initialize(Context context, String clientId, TrackingIdType type) throws IllegalArgumentException {

        // resolve provided params
        if (context == null) {
            // Both checks run before the instance is created, so nothing is built on bad input.
            throw new IllegalArgumentException("context is null");
        }

        if (clientId == null) {
            throw new IllegalArgumentException("clientId is null");
        }

        // determine which GA instance we need to be using
        String trackingId;
        // A null type throws NullPointerException here, since the switch does not accept null.
        switch (type) {
            case PRODUCTION:
                trackingId = "UA-PRODUCTION-TRACKING-ID";
                break;
            case QA:
                trackingId = "UA-QA-TRACKING-ID";
                break;
            // Any type other than PRODUCTION or QA, which today is only PLAYGROUND, falls back to
            // the playground ID.
            default:
                trackingId = "UA-PLAYGROUND-TRACKING-ID";
        }

        return GoogleAnalyticsImpl.initialize(context, clientId, trackingId);
    }

    /**
     *
     * @return clientId used for tracking by this GA engine
     */
    public abstract String getClientId();

    /**
     * Sets a new client ID to be used for tracking
     * @param newClientId the new client ID
     */
    public abstract void setClientId(String newClientId);

    /**
     *
     * Shutdown this GA engine
     */
    public abstract void shutdown();

    /**
     *
     * @return shutdown state of this GA engine.
     */
    public boolean getIsShutdown()
    {
        // Reports the protected field that subclasses are expected to set when shut down.
        return shutdown;
    }

    /**
     * Send a screen view to be collected in google analytics
     * @param screen - string containing the name of the currently viewed screen
     */
    public abstract void saveScreenViewHit(String screen);

    /**
     * Send an event view to be collected in google analytics
     * @param category - Event Category
     * @param action - Action on event
     * @param value - Int value of the event
     * @param label - String containing the label for this event
     */
    public abstract void saveEventHit(String category, String action, int value, String label);

    /**
     * Send an event to be collected in google analytics, with a custom dimension attached
     * @param category - Event Category
     * @param action - Action on event
     * @param value - Int value of the event
     * @param label - String containing the label for this event
     * @param customDim - The custom dimension to be attached to the event
     * @param customDimVal - The value for the custom dimension
     * @param sendImmediately - whether the hit is sent immediately
     */
    public abstract void saveEventHitWithCustomDimension( String category, String action, int value, String label, GoogleAnalyticsCustomDimension customDim, String customDimVal, boolean sendImmediately);

    /**
     * Send a timing measurement to be collected in google analytics
     * @param category - Event Category
     * @param variable - The variable being measured
     * @param timing - Time measured
     * @param label - The label to be attached to the variable being measured
     */

    public abstract void saveTimingHit(String category, String variable, long timing, String label);

    /**
     * Send a timing measurement to be collected in google analytics
     * @param category - Event Category
     * @param variable - The variable being measured
     * @param timing - Time measured
     * @param label - The label to be attached to the variable being measured
     * @param customDim - The custom dimension to be attached to the event
     * @param customDimVal - The value for the custom dimension
     * @param sendImmediately - whether the hit is sent immediately
     */
    public abstract void saveTimingHitWithCustomDimension(String category, String variable, long timing, String label, GoogleAnalyticsCustomDimension customDim, String customDimVal, boolean sendImmediately);

    /**
     * Starts false and is flipped only by subclasses; this base class never sets it.
     */
    protected boolean shutdown = false;
}
