/*
 * Sends analytics events to GoogleAnalyticsAPI, which the constructor sets up with the tracking id
 * already stored through Analytics.setTrackingId. If setup throws, api stays null, and events are
 * then only logged, never sent. User properties are always just logged.
 */
package analytics2;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;
import com.pelvaro.sdk.logging.api.Logger;

public class GoogleAnalyticsProvider extends Analytics {

    private final static Logger logger = Logger.getLogger("GoogleAnalytics");

    GoogleAnalyticsAPI api;

    public GoogleAnalyticsProvider(Context context, String trackingId) {

        try {
            GoogleAnalyticsAPI.initialize(context, trackingId,
                    GoogleAnalyticsAPI.TrackingIdType.PRODUCTION);
            api = GoogleAnalyticsAPI.getInstance();
        } catch (GoogleAnalyticsException e) {
            logger.critical("GoogleAnalyticsException", e);
        }
    }

    @Override
    public void sendUserProperty(String attributeName, String attributeValue) {

        logger.detail("Analytics: setUserProperty ( " +
                attributeName + ", " + attributeValue + " ): not implemented");
    }

    @Override
    public void sendEvent(String category, String name, Bundle params) {

        // These defaults apply only when params is null. With a non-null bundle, getInt yields 0
        // for a missing "int" key, but a missing "label" leaves label null, not "".
        int value = 0;
        String label = "";

        if(params != null) {
            value = params.getInt("int");
            label = params.getString("label");
        }

        Bundle sharedBundle = withSharedParams(params);
        logger.detail("Analytics: Event " + buildJsonPayload(category, name, null, sharedBundle));

        // The null check covers a constructor whose initialize call failed.
        if (api != null) {
            api.saveEventHit(category, name, value, label);
        }
    }
}
