/*
 * Fallback provider that sends nothing off the device: each user property and each event, with the
 * shared params merged in, is written to the info log. Analytics.getInstance creates it when no
 * provider has been chosen yet.
 */
package analytics2;

import android.os.Bundle;

import com.pelvaro.sdk.logging.api.Logger;

public class LoggerAnalyticsProvider extends Analytics {

    private final static Logger logger = Logger.getLogger("LoggerAnalytics");

    @Override
    public void sendUserProperty(String attributeName, String attributeValue) {
        logger.info("Analytics setUserProperty: " + attributeName + " = " + attributeValue);
    }

    @Override
    public void sendEvent(String category, String name, Bundle params) {

        // Caller keys override shared keys of the same name.
        Bundle sharedBundle = withSharedParams(params);

        logger.info("Analytics Event: " + buildJsonPayload(category, name, null, sharedBundle));
    }
}
