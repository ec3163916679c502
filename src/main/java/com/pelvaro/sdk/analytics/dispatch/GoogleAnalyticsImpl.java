package com.pelvaro.sdk.analytics.dispatch;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.analytics.state.AnalyticsState;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsCustomDimension;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Google Analytics Implementation
 *
 */
public class GoogleAnalyticsImpl extends GoogleAnalyticsAPI {

    private static Logger logger = Logger.getLogger("AnalyticsSDK");

    /**
     * The instance that is being used.
     */
    private static GoogleAnalyticsImpl instance = null;

    /**
     * This is the value for storing track id.
     */
    private String trackingId = null;

    /**
     * The application context.
     */
    private Context context;

    /*
    * last time dimension was set
     */
    private long lastDimensionTime = 0;

    /**
     * Marks analytics enabled and stores the client id before fields are set; on a null context it
     * throws and nothing changes.
     */
    private GoogleAnalyticsImpl(Context context, String clientId, String trackingId) throws GoogleAnalyticsException {
        if (context == null) {
            logger.error("Application context is null, cannot initialize Google Analytics API");
            throw new GoogleAnalyticsException("Failed to initialize analytics module.");
        }
        // enable the check to track events
        AnalyticsState.setEnabled(true);
        AnalyticsDispatcher.setClientId(context, clientId);

        this.context = context;
        this.trackingId = trackingId;
    }

    /**
     * Get an instance of the Google Analytics technology.
     *
     * @return instance GoogleAnalysticsAPI
     * @throws GoogleAnalyticsException if no initialization was done before calling this method
     */
    public static synchronized GoogleAnalyticsImpl getInstance() throws GoogleAnalyticsException {
        if (instance == null) {
            logger.error("Instance was never initialized, use initialize(Context context) or getInstance(Context context) methods instead.");
            throw new GoogleAnalyticsException("Cannot obtain Analytics was never initialized");
        }

        return instance;
    }

    /**
     * Initializes the instance on first call or after shutdown.
     *
     * @param context the application context
     * @return the initialized instance (null if errors occurred)
     */
    public static synchronized GoogleAnalyticsImpl initialize(Context context, String clientId, String trackingId) {
        // A new instance is built only when none exists or the last one was shut down; otherwise
        // arguments are ignored and the existing instance is returned.
        if (instance == null || instance.shutdown) {
            logger.enter("initialize", clientId, trackingId);
            try {
                instance = new GoogleAnalyticsImpl(context, clientId, trackingId);
            } catch (GoogleAnalyticsException e) {
                // On failure the previous instance, null or shut down, is still returned.
                logger.error("Failed to get instance: " + e.getLocalizedMessage());
            }
            logger.exit("initialize", instance);
        }

        return instance;
    }

    /**
     * @return the application context
     */
    Context getContext() {
        return (context);
    }

    @Override
    public String getClientId() {
        return AnalyticsDispatcher.getClientId();
    }

    @Override
    public void saveEventHit(String category, String action, int value, String label){
        logger.enter("saveEventHit", category, action, value, label);

        Bundle b = new Bundle();
        // The dimension-time argument is false, so the client id dimension is added only when the
        // weekly period has passed.
        buildEventHit(category, action, value, label, b, null, null, false);

        logger.exit("saveEventHit");
    }

    @Override
    public void saveEventHitWithCustomDimension(String category, String action, int value, String label,
                                                GoogleAnalyticsCustomDimension dimension, String dimValue, boolean updateTime) {
        logger.enter("saveEventHitWithCustomDimension", category, action, value, label);

        Bundle b = new Bundle();
        buildEventHit(category, action, value, label, b, dimension, dimValue, updateTime);

        logger.exit("saveEventHitWithCustomDimension");
    }
    private void addTrackingId(Bundle bundle){
        AnalyticsDispatcher.queueHit(bundle,trackingId);
    }

    @Override
    public void saveScreenViewHit(String cd) {
        logger.enter("saveScreenViewHit", cd);
        buildScreenViewHit(cd);
        logger.exit("saveScreenViewHit");
    }

    @Override
    public void saveTimingHit(String category, String variable, long time, String label) {
        logger.enter("saveTimingHit", category, variable, time, label, "...");
        buildTimingHit(category, variable, time, label, null, null, false);
        logger.exit("saveTimingHit");
    }

    @Override
    public void saveTimingHitWithCustomDimension(String category, String variable, long time, String label,
                                                 GoogleAnalyticsCustomDimension dimension, String dimValue, boolean useTime) {
        logger.enter("saveTimingHitWithCustomDimension", category, variable, time, label);
        buildTimingHit(category, variable, time, label, dimension, dimValue, useTime);
        logger.exit("saveTimingHitWithCustomDimension");
    }

    @Override
    public void setClientId(String clientId) {
        // Skips null and unchanged ids so the dispatcher is not reset needlessly.
        if (clientId != null && !clientId.equals(AnalyticsDispatcher.getClientId())) {
            AnalyticsDispatcher.setClientId(this.context, clientId);
        }
    }

    @Override
    public void shutdown() {
        // Disabled before stopping the thread so no new hits are tracked during shutdown;
        // shutdown lets initialize build a fresh instance.
        AnalyticsState.setEnabled(false);
        AnalyticsDispatcher.stopThread();
        shutdown = true;
    }

    @Override
    public String toString() {
        return "GoogleAnalyticsImpl " + trackingId;
    }

    private void buildEventHit(String category, String action, int value, String label, Bundle bundle, GoogleAnalyticsCustomDimension dimension, String dimValue, boolean updateTime) {
        // Keys follow the Google Analytics Measurement Protocol parameter names: t hit type,
        // ec/ea/ev/el event fields.
        bundle.putString("t", "event");
        bundle.putString("ec", category);
        bundle.putString("ea", action);
        bundle.putString("ev", String.valueOf(value));
        if (dimension != null) {
            addDimension(dimension, dimValue, updateTime, bundle);
        }
        if (label != null) {
            bundle.putString("el", label);
        }

        // Queueing happens last so the bundle is complete when handed to the dispatcher.
        addTrackingId(bundle);
    }

    private void buildScreenViewHit(String cd) {
        Bundle b = new Bundle();
        b.putString("t", "screenview");
        b.putString("cd", cd);
        addTrackingId(b);
    }

    private void buildTimingHit(String category, String variable, long time, String label, GoogleAnalyticsCustomDimension dimension, String dimValue, boolean updateTime) {
        Bundle b = new Bundle();
        b.putString("t", "timing");
        b.putString("utc", category);
        b.putString("utv", variable);
        b.putString("utt", String.valueOf(time));

        if (dimension != null) {
            addDimension(dimension, dimValue, updateTime, b);
        }

        if (label != null) {
            b.putString("utl", label);
        }

        // Queueing happens last so the bundle is complete when handed to the dispatcher.
        addTrackingId(b);
    }

    private void addDimension(GoogleAnalyticsCustomDimension dimension, String dimValue, boolean updateTime, Bundle b) {
        long checkPeriod = TimeUnit.DAYS.toMillis(7);
        // Wall-clock time, so the 7-day period counts real elapsed time.
        long now = System.currentTimeMillis();
        // the client id dimension is added on request or once per check period
        if (updateTime || (now - lastDimensionTime > checkPeriod)) {
            lastDimensionTime = now;
            // Custom dimension 10 carries the client id; on the first call lastDimensionTime is 0,
            // so it is added on the first call and whenever 7 days pass or updateTime is set.
            putCustomDimension(b, "10", AnalyticsDispatcher.getClientId());
        }
        putCustomDimension(b, dimension.getIndex(), dimValue);
    }

    private void putCustomDimension(Bundle b, String dimId, String dimVal) {
        // A null dimValue is stored as the string "null".
        b.putString("cd" + dimId, String.valueOf(dimVal));
    }
}
