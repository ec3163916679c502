package com.pelvaro.sdk.analytics.api;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

/**
 * Helper class to easily send analytics events.
 *
 */
public class AnalyticsHelper {
    // Categories
    public static final String CATEGORY_MAM = "MAM";

    //Events
    public static final String EVENT_LAUNCH = "MamLaunch";
    public static final String EVENT_FTU = "MamFtu";
    public static final String EVENT_REFRESH = "MamRefresh";
    public static final String EVENT_STATE_CHANGE = "MamStateChange";

    // include all common info into event bundle
    private static Bundle addCommonInfo(Bundle bundle) {
        // A null bundle is allowed; a new one is made so common info is always sent.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // AppState, TunnelState and MAMAgent
        bundle.putString("MAMAgent", MamSdk.getAgent());
        // App and tunnel state are read from secure storage only when an app context exists;
        // otherwise only MAMAgent is added.
        Context context = MamSdk.getAppContext();
        if (context != null) {
            putAppState(context, bundle);
            putTunnelState(context, bundle);
        }

        return bundle;
    }

    private static void logVersions(){
        // Version strings are registered as shared params, so they go with every later event
        // rather than being logged as an event.
        Bundle bundle = new Bundle();

        bundle.putString("SDK_AppCore_Version",MamSdk.getVersionInfo());
        bundle.putString("SDK_Auth_Version", AuthSDK.getVersionInfo());
        bundle.putString("SDK_MAMServices_Version",MAMServices.getVersionInfo());
        bundle.putString("SDK_Core_Version",CoreSdk.getVersionInfo());

        AnalyticsAPI.setCommonParams(bundle);
    }

    private static void putAppState(Context ctx, Bundle bundle) {
        // The last argument is passed with the key; it must match what the writer of "AppState"
        // used.
        AppState appState = SecureStorageAPI.getInstance().getJsonObject(ctx, AppState.CREATOR, "AppState", 2);
        if (appState != null) {
            // A stored state with no application state writes a null value under "AppState" rather
            // than omitting the key.
            String appStateString = appState.getApplicationState() != null ? appState.getApplicationState().name() : null;
            bundle.putString("AppState", appStateString);
        }
    }

    private static void putTunnelState(Context ctx, Bundle bundle) {
        TunnelState tunnelState = SecureStorageAPI.getInstance().getJsonObject(ctx, TunnelState.CREATOR, "TunnelState", 1);
        if (tunnelState != null) {
            // Precedence: listening socket beats expired cookie, which beats a failure reason;
            // with none of these the value stays "NotTunneled".
            String status = "NotTunneled";
            if (tunnelState.isMitmSocketListening()) {
                status = "Established";
            } else if (tunnelState.isNsgCookieExpired()) {
                status = "Expired";
            } else if (tunnelState.getTunnelFailureReason() != null) {
                status = tunnelState.getTunnelFailureReason();
            }
            bundle.putString("TunnelState", status);
        }
    }

    /**
     * @see AnalyticsAPI#logEvent(String, String, Bundle)
     *
     * @param category   Action Category
     * @param action     Action
     * @param params     Additional details
     */
    public static void logEvent(final String category, final String action, final Bundle params){
        // The caller's bundle is changed in place when not null.
        AnalyticsAPI.logEvent(category, action, addCommonInfo(params));
    }

    /**
     * @see AnalyticsAPI#setClientId(String)
     *
     * @param clientId A unique identifier set by a client.
     */
    public static void setClientId(final String clientId){
            AnalyticsAPI.setClientId(clientId);
    }

    /**
     * @see AnalyticsAPI#setCommonParams(Bundle)
     *
     * @param params A Bundle holding the arbitrary key value pair of strings.
     */
    public static void setCommonParams(final Bundle params){
        AnalyticsAPI.setCommonParams(params);
    }

    /**
     * Assign an instance of analytics implementation and set the SDK versions as common parameters.
     *
     * @param context Application context.
     * @param provider type of provider chosen from AnalyticsProvider.class
     */
    public static void setInstance(final Context context, final AnalyticsProvider provider) {
            // Versions are set after init so the shared params go to the newly chosen provider.
            AnalyticsAPI.setInstance(context, provider);
            logVersions();
    }

    /**
     *
     * @param propertyName Name of the property
     * @param propertyValue Value of the property
     */
    public static void setUserProperty(final String propertyName, final String propertyValue) {
        AnalyticsAPI.setUserProperty(propertyName, propertyValue);
    }
}
