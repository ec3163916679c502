/*
 * Forwards user properties and events to the Firebase Analytics SDK. Each event's bundle first has
 * the shared parameters merged in, is logged as JSON at detail level and is then sent under the
 * event name; the category appears only in that log line.
 */
package analytics2;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.logging.api.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsProvider extends Analytics {

    private final static Logger logger = Logger.getLogger("FirebaseAnalytics");

    FirebaseAnalytics firebaseAnalytics;

    public FirebaseAnalyticsProvider(Context context) {
        // FirebaseAnalytics.getInstance returns the SDK's single per-process instance, so several
        // providers built this way all report through the same object.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void sendUserProperty(String attributeName, String attributeValue) {
        logger.detail("setUserProperty:" + attributeName + " = " + attributeValue);
        firebaseAnalytics.setUserProperty(attributeName, attributeValue);
    }

    @Override
    public void sendEvent(String category, String name, Bundle params) {

        // Gives a new bundle holding the shared params, then the caller's params, so a caller key
        // of the same name wins; the caller's bundle is not changed.
        Bundle sharedBundle = withSharedParams(params);

        logger.detail("logEvent:" + buildJsonPayload(category, name, null, sharedBundle));
        firebaseAnalytics.logEvent(name, sharedBundle);
    }
}
