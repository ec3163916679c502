package analytics2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import org.json.JSONException;

/**
 * Base for analytics back ends; static methods route through one shared instance that init()
 * replaces, so events sent before init() go to the logging provider.
 */
public abstract class Analytics {

    protected final static Logger logger = Logger.getLogger("Analytics");

    private static String trackingId = null;
    /**
     * Parameters merged into every event bundle; later keys with the same name overwrite earlier
     * ones.
     */
    private static Bundle sharedParams = new Bundle();

    /**
     * Add specified parameters to all future analytics events.
     *
     * @param bundle        Bundle of (String and Object) parameters to be added.
     */
    public static synchronized void addSharedParams(Bundle bundle) {
        // Keys already present are overwritten by the new bundle's values.
        sharedParams.putAll(bundle);
    }

    /**
     * Set analytics tracking id; must be called prior to {@code init().}
     *
     * @param trackingId    The tracking Id.
     */
    public static void setTrackingId(String trackingId) {
        // Read only when init() builds the Google Analytics provider, so a later change has no
        // effect on an existing instance.
        Analytics.trackingId = trackingId;
    }

    private static Analytics instance = null;

    /**
     * Get the analytics instance.
     *
     * @return Analytics instance.
     */
    public static synchronized Analytics getInstance() {
        // Lazily falls back to logging so callers never get null, even before init().
        if (instance == null) {
            instance = new LoggerAnalyticsProvider();
        }
        return instance;
    }

    /**
     * Replaces any existing instance; calling it again swaps the provider and re-adds the app
     * details to the shared parameters.
     */
    public static synchronized void init(Context context, AnalyticsProvider analyticsProvider) {

        switch(analyticsProvider) {

            case FIREBASE:
                // Firebase is used directly only by this app; other apps forward data through the
                // secure storage provider instead.
                if (AppUtils.isThisAppCWA(context)) {
                    instance = new FirebaseAnalyticsProvider(context);
                } else {
                    instance = new SecureStorageAnalyticsProvider(context);
                }
                break;

            case GOOGLE_ANALYTICS:
                instance = new GoogleAnalyticsProvider(context, trackingId);
                break;

            default:
                instance = new LoggerAnalyticsProvider();
                break;
        }

        populateAppInfo(context);
    }

    /**
     * Runs after the provider is chosen; shared params are read at send time, so events sent after
     * init() carry these values.
     */
    private static void populateAppInfo(Context context) {
        /* Add app name, version and package name to the shared params */

        CharSequence appLabel = context.getApplicationInfo().nonLocalizedLabel;

        // Only a label set as plain text is recorded; a label taken from a resource leaves this
        // null.
        if (appLabel != null) {
            sharedParams.putString("AppName", appLabel.toString());
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            sharedParams.putString("AppVersionName", packageInfo.versionName);
            // If the package lookup fails, version name and code are left out but the package name
            // is still added.
            sharedParams.putInt("AppVersionCode", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        sharedParams.putString("AppPackageName", context.getPackageName());
    }

    /******************************************************************************
     * Analytic methods
     ******************************************************************************/

    /**
     * Set a user property, an attribute describing a segment of the user base.
     *
     * @param attributeName Attribute name
     * @param attributeValue Attribute value
     */
    public static synchronized void setUserProperty(String attributeName, String attributeValue) {
        getInstance().sendUserProperty(attributeName, attributeValue);
    }

    /**
     * Send an event with additional parameters.
     *
     * @param category  Category of action event.
     * @param name     Action taken.
     * @param params       Bundle of additional (String and primitive) parameters.
     */
    public static void logEvent(String category, String name, Bundle params) {

        // Not synchronized, unlike setUserProperty, so it can run while init() swaps the instance.
        getInstance().sendEvent(category, name, params);
    }


    protected Analytics() {}

    public abstract void sendUserProperty(String attributeName, String attributeValue);

    public abstract void sendEvent(String category, String name, Bundle params);

    /**
     * Returns null when JSON building fails; callers that log it print "null" and the secure
     * storage path skips the insert.
     */
    protected static String buildJsonPayload(String category, String name, String propertyValue, Bundle params) {
        String jsonPayload = null;

        try {
            ExtJsonObject jsonObject = new ExtJsonObject();
            jsonObject.put("name", name);
            // Null category and value are left out rather than written as JSON nulls.
            if (category != null) {
                jsonObject.put("category", category);
            }
            if (propertyValue != null) {
                jsonObject.put("value", propertyValue);
            }
            if (params != null) {
                jsonObject.putBundle("params", params);
            }
            jsonPayload = jsonObject.toString();

        } catch (JSONException e) {
            logger.critical("JSON Exception sending Analytics data via SecureStorage", e);
        }
        return jsonPayload;
    }

    /**
     * Builds a new bundle so neither the shared params nor the caller's bundle is changed; caller
     * keys take priority over shared keys with the same name.
     */
    protected static synchronized Bundle withSharedParams(Bundle bundle) {

        // Return Bundle with shared params included
        Bundle sharedBundle = new Bundle();

        sharedBundle.putAll(sharedParams);

        if (bundle != null) {
            sharedBundle.putAll(bundle);
        }
        return sharedBundle;
    }
}
