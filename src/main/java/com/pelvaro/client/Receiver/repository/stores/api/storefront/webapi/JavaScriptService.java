/*
 * Bridges a storefront web page and native code: the page calls the @JavascriptInterface methods,
 * which log the request and pass it on to the StorefrontView, and native code later answers
 * through the notify methods. Each answer is a JavaScript call expression such as
 * name('callback','result'), built with String.format from a nativeFunctionResponse or
 * otherNativeFunctions name and handed to nativeBridge.showLoginPrompt. Most string arguments go
 * through escapeJs first, because they end up inside single-quoted literals. sync_getCapabilities
 * tells the page which nativeFunction names it may call, trimmed by feature flags. A few methods
 * answer at once without waiting for native work.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.StorefrontView;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.webview.CWebView;
import com.pelvaro.client.Receiver.ui.ErrorListener;
import com.pelvaro.client.Receiver.util.FileLoggerService;
import com.pelvaro.client.Receiver.util.MagnifierHolder;
import com.pelvaro.client.Receiver.util.AppLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.featureflag.FeatureFlags;
import kotlin.Triple;

public class JavaScriptService implements ErrorListener {

    /**
     * Listener that receives each onError call unchanged.
     */
    private final ErrorListener delegate;
    /**
     * Native side that most page requests are forwarded to, and whose showLoginPrompt receives the
     * reply scripts built here.
     */
    private final StorefrontView nativeBridge;
    /**
     * One Gson instance, reused to parse the branding config and the user preference JSON sent by
     * the page.
     */
    private final Gson jsonParser;

    /**
     * Keeps the listener and the bridge and creates the Gson parser once for this instance.
     */
    public JavaScriptService(ErrorListener errorListener, StorefrontView nativeBridge, CWebView webView) {
        this.delegate = errorListener;
        this.nativeBridge = nativeBridge;
        jsonParser = new Gson();
    }

    /** Errors met while answering the page go to the screen's listener. */
    @Override
    public void onError(ErrorType e) {
        delegate.onError(e);
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Sized at the input length plus 16, so a few escapes fit without the builder regrowing.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\x3C"); break;
                case (char) 0x2028: sb.append("\\u2028"); break;
                case (char) 0x2029: sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Runs on the worker thread that getInstalledApps starts. Passes userName to
     * nativeBridge.resolveServer and sends the result, escaped, as the second argument of
     * ctxs_getInstalledApps_complete, with false as the third.
     */
    private void sendInstalledApps(String userName, String callBackID) {
        String credentials = nativeBridge.resolveServer(userName);
        String appData = String.format("%s('%s','%s', false)", nativeFunctionResponse.ctxs_getInstalledApps_complete.name(), escapeJs(callBackID), escapeJs(credentials));
        nativeBridge.showLoginPrompt(appData);
    }

    /**
     * Works like sendInstalledApps, but takes the value from nativeBridge.getCookieValue and
     * answers with ctxs_getInstalledApps3_complete.
     */
    private void sendInstalledApps3(String userName, String callBackID) {
        String credentials = nativeBridge.getCookieValue(userName);
        String appData = String.format("%s('%s','%s', false)", nativeFunctionResponse.ctxs_getInstalledApps3_complete.name(), escapeJs(callBackID), escapeJs(credentials));
        nativeBridge.showLoginPrompt(appData);
    }

    /**
     * Reasons passed to onLogoffComplete. attemptLogoff maps the page's "reason" text to these by
     * exact, case-sensitive name, so the page must use these spellings.
     */
    public enum LogoffReason {
        logoff, userLogoff, passwordReset, inactivityTimeout
    }

    /**
     * Names of the page-callable functions. sync_getCapabilities sends the name() of each constant
     * to the page, so renaming a constant changes what the page is told it may call. There are 34
     * constants.
     */
    public enum nativeFunction {
        sync_getCapabilities,
        getStoreDetails,
        getInstalledApps,
        getInstalledApps3,
        subscribe,
        unsubscribe,
        installApp,
        launchApp,
        launchResource,
        launchViaIcaUrl,
        loading,
        ready,
        noteRefreshStart,
        refreshDone,
        settingsMenu,
        aboutBox,
        logOff,
        attemptLogoff,
        errorDialog,
        getUserDisplayName,
        goOnline,
        ajax,
        sync_getFileUri,
        writeTraceMessage,
        launchShareFile,
        launchMSTeams,
        openWindow,
        closeWindow,
        focusWindow,
        isWindowClosed,
        showAccounts,
        setUserPreferences,
        hasMigratedToCloud,
        dispatchEventToNative2
    }

    /**
     * Script function names for calls that native code starts on its own rather than in answer to
     * a callback. In this class only ctxs_async_noteLogoff is sent, by notifyLogoff.
     */
    public enum otherNativeFunctions {
        ctxs_async_setUserName,
        ctxs_async_setInstallProgress,
        ctxs_async_refresh,
        ctxs_async_giveFocus,
        ctxs_async_noteLogoff
    }

    /**
     * Result words placed in the reply scripts through name(), so the exact spelling, including
     * the mixed-case ShareFile entries, is what the page receives.
     */
    public enum nativeResponseType {
        success,
        succeeded,
        canceled,
        failure,
        silentfailure,
        failed,
        error,
        subscribed,
        unsubscribed,

        ShareFileNotInstalled,
        UserDeclinedShareFileInstall
    }

    /**
     * Names of the page's completion functions. Each reply script starts with one of these names,
     * followed by its argument list.
     */
    public enum nativeFunctionResponse {
        ctxs_getStoreDetails_complete,
        ctxs_getInstalledApps_complete,
        ctxs_subscribe_complete,
        ctxs_unsubscribe_complete,
        ctxs_updateSubscriptionProperties_complete,
        ctxs_installApp_complete,
        ctxs_uninstallApp_complete,
        ctxs_removeApp_complete,
        ctxs_launchApp_complete,
        ctxs_launchResource_complete,
        ctxs_launchAppViaIcaUrl_complete,
        ctxs_getPNASubscriptionStatus_complete,
        ctxs_setPNASubscriptionStatus_complete,
        ctxs_errorDialog_complete,
        ctxs_goOnline_complete,
        ctxs_ajax_complete,
        ctxs_getUserDisplayName_complete,
        ctxs_launchShareFile_complete,
        ctxs_launchMSTeams_complete,
        ctxs_refreshDone_complete,
        ctxs_getInstalledApps3_complete,
        ctxs_openWindow_complete,
        ctxs_isWindowClosed_complete,
        ctxs_attemptLogoff_complete
    }

    /**
     * True only when the account's feature flag is on and nativeBridge.isConfigured() also returns
     * true. sync_getCapabilities uses it to decide whether launchResource is advertised.
     */
    public boolean isLaunchResourceEnabled() {
        boolean enable_KVLR_839_Shield = FeatureFlags.getInstance().isEnabled(R.string.KVLR_839_Shield, nativeBridge.getAccountId());
        boolean isConfigured = nativeBridge.isConfigured();
        boolean isEnabled = enable_KVLR_839_Shield && isConfigured;
        AppLog.error("JSController", "Is launchResource enabled: " + isEnabled);
        return isEnabled;
    }

    /**
     * Answers synchronously: the NativeCap JSON returned here goes straight back to the page as
     * the call's return value, not through a callback. It holds the callable function names, the
     * menu items read from brandingConfig, the web UI feature list and the migration guide flag.
     * config is dereferenced directly, so brandingConfig must parse to a non-null MenuItemsConfig.
     */
    @JavascriptInterface
    public String sync_getCapabilities(String brandingConfig) {
        AppLog.info("JSController", "sync_getCapabilities:" + brandingConfig);

        MenuItemsConfig config = jsonParser.fromJson(brandingConfig, MenuItemsConfig.class);

        List<nativeFunction> funcList = Arrays.asList(nativeFunction.values());
        // The names are copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and would throw UnsupportedOperationException on remove.
        List<String> nativeFunctions = new ArrayList<>(funcList.size());
        for (nativeFunction nativeFun : funcList) {
            nativeFunctions.add(nativeFun.name());
        }
        // Without the new-callbacks flag, the four window functions are dropped. With both flags
        // off, the 34 names become 30 here and 29 after launchResource is removed below.
        if (!isNewJsCallbacksEnabled()) {
            nativeFunctions.remove(nativeFunction.openWindow.name());
            nativeFunctions.remove(nativeFunction.closeWindow.name());
            nativeFunctions.remove(nativeFunction.focusWindow.name());
            nativeFunctions.remove(nativeFunction.isWindowClosed.name());
        }

        if (!isLaunchResourceEnabled()) {
            nativeFunctions.remove(nativeFunction.launchResource.name());
        }

        NativeCap nCap = new NativeCap();
        nCap.setFunctions(nativeFunctions);
        nCap.setMenuOptions(config.getMenuItems());
        nCap.setFeatureFlags(getWebUiFeatures());
        // The migration guide info flag is simply nativeBridge.isAuthenticated(), read through
        // isCapabilitySupported.
        nCap.setShowStoreFrontToWorkspaceMigrationGuideInfo(isCapabilitySupported());
        return nCap.toJson();
    }

    /**
     * Builds the feature list afresh for the current account id on each call.
     */
    public List<String> getWebUiFeatures() {
        return new WebUiFeatureFlag().getFeatures(nativeBridge.getAccountId());
    }

    public boolean isCapabilitySupported() {
        return nativeBridge.isAuthenticated();
    }

    /**
     * Answers at once with ctxs_getStoreDetails_complete(callback, server URL, username, false).
     * Both values are read from nativeBridge at call time and escaped.
     */
    @JavascriptInterface
    public void getStoreDetails(String callBackID) {
        AppLog.info("JSController", "getStoreDetails:" + callBackID);
        String url = nativeBridge.getServerUrl();
        String userName = nativeBridge.getUsername();
        String storeDetails = String.format("%s('%s','%s','%s',false)", nativeFunctionResponse.ctxs_getStoreDetails_complete.name(),
                escapeJs(callBackID), escapeJs(url), escapeJs(userName));
        nativeBridge.showLoginPrompt(storeDetails);
    }

    @JavascriptInterface
    public void getInstalledApps(String userName, String callBackID) {
        AppLog.info("JSController", "getInstalledApps:" + userName + " : " + callBackID);
        // The lookup runs on a new thread, so this bridge call returns to the page without
        // waiting. The answer arrives later through ctxs_getInstalledApps_complete. One thread is
        // started per call.
        Thread appsData = new Thread(() -> sendInstalledApps(userName, callBackID));
        appsData.start();
    }

    @JavascriptInterface
    public void getInstalledApps3(String domain, String callBackID) {
        AppLog.info("JSController", "getInstalledApps3:" + domain + " : " + callBackID);
        // Same pattern as getInstalledApps: the domain goes to sendInstalledApps3 on a fresh
        // thread, and the page gets its answer later.
        Thread appsData = new Thread(() -> sendInstalledApps3(domain, callBackID));
        appsData.start();
    }

    /**
     * Forwards the app id and callback to setSessionCookie with true for a subscribe.
     * notifySubscriptionChange takes the same app id, callback and flag to build the answer.
     */
    @JavascriptInterface
    public void subscribe(String appid, String callBackID) {
        AppLog.info("JSController", "subscribe() rid=" + appid + ". callbackId=" + callBackID);
        String subscriptionState = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_subscribe_complete.name(),
                callBackID, nativeResponseType.silentfailure.name());
        nativeBridge.setSessionCookie(appid, callBackID, true/* subscribe */);
    }

    /**
     * Same as subscribe, but passes false, so notifySubscriptionChange answers through
     * ctxs_unsubscribe_complete.
     */
    @JavascriptInterface
    public void unsubscribe(String appid, String callBackID) {
        AppLog.info("JSController", "unsubscribe() rid=" + appid + ". callbackId=" + callBackID);
        String subscriptionState = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_unsubscribe_complete.name(),
                callBackID, nativeResponseType.silentfailure.name());
        nativeBridge.setSessionCookie(appid, callBackID, false/* subscribe */);
    }

    /**
     * Only logs the change; nothing is forwarded and no reply script is sent.
     */
    @JavascriptInterface
    public void postSubscriptionChange(String appid, String identifier, String type) {
        AppLog.info("JSController", "postSubscriptionChange() rid=" + appid + ". state=" + identifier);
    }

    /**
     * Forwarded to installResource. notifyInstallApp builds the answer keyed by the app id rather
     * than a callback id.
     */
    @JavascriptInterface
    public void installApp(String appid, String callBackID) {
        AppLog.info("JSController", "installApp(), rid=" + appid + ". callbackId=" + callBackID);
        nativeBridge.installResource(appid, callBackID);
    }

    /**
     * Maps the install result to a reply word: RESULT_SUCCESS to success, RESULT_ERROR to failed
     * and USER_CANCELLED to silentfailure. The first argument is the escaped app id. A result
     * outside these three cases leaves the empty string, which is still passed to showLoginPrompt.
     */
    public void notifyInstallApp(String appid, XMAdapter.InstallAppResult result) {
        String installApp = "";
        switch (result) {
            case RESULT_SUCCESS:
                installApp = String.format("%s('%s','%s')",
                        nativeFunctionResponse.ctxs_installApp_complete.name(), escapeJs(appid), nativeResponseType.success.name());
                break;
            case RESULT_ERROR:
                installApp = String.format("%s('%s','%s')",
                        nativeFunctionResponse.ctxs_installApp_complete.name(), escapeJs(appid), nativeResponseType.failed.name());
                break;
            case USER_CANCELLED:
                installApp = String.format("%s('%s','%s')",
                        nativeFunctionResponse.ctxs_installApp_complete.name(), escapeJs(appid), nativeResponseType.silentfailure.name());
                break;


        }
        nativeBridge.showLoginPrompt(installApp);
    }

    /**
     * The subscribe flag picks the completion function and the success flag picks the word. A
     * successful subscribe gives subscribed, a successful unsubscribe gives unsubscribed, and any
     * failure gives failure. Example: ("a1","cb7",false,true) sends
     * ctxs_unsubscribe_complete('cb7','unsubscribed').
     */
    public void notifySubscriptionChange(String appID, String callbackID, boolean subscribe, boolean success) {
        String subscribeCallback;
        if (subscribe) {
            String result = success ? nativeResponseType.subscribed.name() : nativeResponseType.failure.name();
            subscribeCallback = String.format(Locale.getDefault(), "%s('%s','%s')",
                    nativeFunctionResponse.ctxs_subscribe_complete.name(), escapeJs(callbackID), result);
        } else {
            String result = success ? nativeResponseType.unsubscribed.name() : nativeResponseType.failure.name();
            subscribeCallback = String.format(Locale.getDefault(), "%s('%s','%s')",
                    nativeFunctionResponse.ctxs_unsubscribe_complete.name(), escapeJs(callbackID), result);
        }
        nativeBridge.showLoginPrompt(subscribeCallback);
    }

    /**
     * Nothing is forwarded. The page gets silentfailure at once, so its callback still completes.
     */
    @JavascriptInterface
    public void updateSubscriptionProperties(String appid, String propertyValues, String callBackID) {
        AppLog.info("JSController", "updateSubscriptionProperties() rid=" + appid + ". properties=" + propertyValues);
        String subscriptionState = String.format("%s('%s','%s')",
                nativeFunctionResponse.ctxs_updateSubscriptionProperties_complete.name(), escapeJs(callBackID), nativeResponseType.silentfailure.name());
        nativeBridge.showLoginPrompt(subscriptionState);
    }

    /**
     * Answers success immediately without contacting nativeBridge. uninstallApp below does the
     * same with its own completion name.
     */
    @JavascriptInterface
    public void removeApp(String appid, String callBackID) {
        AppLog.info("JSController", "removeApp(), rid=" + appid + ". callbackId=" + callBackID);
        String removeApp = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_removeApp_complete.name(),
                escapeJs(callBackID), nativeResponseType.success.name());
        nativeBridge.showLoginPrompt(removeApp);
    }

    @JavascriptInterface
    public void uninstallApp(String appid, String callBackID) {
        AppLog.info("JSController", "uninstallApp(), rid=" + appid + ". callbackId=" + callBackID);
        String removeApp = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_uninstallApp_complete.name(), escapeJs(callBackID), nativeResponseType.success.name());
        nativeBridge.showLoginPrompt(removeApp);
    }

    /**
     * Forwarded to setUserCredentials. notifyLaunchApp answers, keyed by the app id.
     */
    @JavascriptInterface
    public void launchApp(String identifier, String callBackID) {
        AppLog.info("JSController", "launchApp called, rid=" + identifier + ". callbackId=" + callBackID);
        nativeBridge.setUserCredentials(identifier, callBackID);
    }

    /**
     * The raw launch parameter string and the callback go to storeToken. The page hears back
     * through notifyLaunchResource or notifyLaunchResourceCanceled.
     */
    @JavascriptInterface
    public void launchResource(String strLaunchParams, String callBackID) {
        AppLog.info("JSController", String.format("launchResource called, strLaunchParams=%s, callbackId=%s", strLaunchParams, callBackID));
        nativeBridge.storeToken(strLaunchParams, callBackID);
    }

    /**
     * A true flag sends success and a false flag sends failure. Together with
     * notifyLaunchResourceCanceled, the page can see three outcomes for one launch.
     */
    public void notifyLaunchResource(String appID, boolean launchSuccess) {
        String result = (launchSuccess ? nativeResponseType.success : nativeResponseType.failure).name();
        String resultInfo = String.format(Locale.getDefault(), "%s('%s','%s')", nativeFunctionResponse.ctxs_launchResource_complete.name(), escapeJs(appID), result);
        nativeBridge.showLoginPrompt(resultInfo);
    }

    public void notifyLaunchResourceCanceled(String appID) {
        String result = nativeResponseType.canceled.name();
        String resultInfo = String.format(Locale.getDefault(), "%s('%s','%s')", nativeFunctionResponse.ctxs_launchResource_complete.name(), escapeJs(appID), result);
        nativeBridge.showLoginPrompt(resultInfo);
    }

    /**
     * Answers success at once with an empty fourth argument. The second parameter is used as the
     * callback id; the first only appears in the log.
     */
    @JavascriptInterface
    public void launchViaIcaUrl(String callbackID, String callbackId) {
        AppLog.info("JSController", "launchApp called : " + callbackID + ". callbackId=" + callbackId);
        String appInfo = String.format("%s('%s','%s', '%s')", nativeFunctionResponse.ctxs_launchAppViaIcaUrl_complete.name(), escapeJs(callbackId), nativeResponseType.success.name(), "");
        nativeBridge.showLoginPrompt(appInfo);
    }

    /**
     * Answers unsubscribed at once with an empty fourth argument; configUrl only appears in the
     * log.
     */
    @JavascriptInterface
    public void getPNASubscriptionStatus(String configUrl, String callbackId) {
        AppLog.info("JSController", "getPNASubscriptionStatus(), String=" + configUrl + ". callbackid=" + callbackId);
        String appInfo = String.format("%s('%s','%s', '%s')", nativeFunctionResponse.ctxs_getPNASubscriptionStatus_complete.name(), escapeJs(callbackId), nativeResponseType.unsubscribed.name(), "");
        nativeBridge.showLoginPrompt(appInfo);
    }

    /**
     * Sends the same ctxs_getPNASubscriptionStatus_complete call with unsubscribed as
     * getPNASubscriptionStatus does, whatever status was passed. status only appears in the log.
     */
    @JavascriptInterface
    public void setPNASubscriptionStatus(String configUrl, String status, String callbackId) {
        AppLog.info("JSController", "setPNASubscriptionStatus(), String=" + configUrl + ". status=" + status);
        String appInfo = String.format("%s('%s','%s', '%s')", nativeFunctionResponse.ctxs_getPNASubscriptionStatus_complete.name(), escapeJs(callbackId), nativeResponseType.unsubscribed.name(), "");
        nativeBridge.showLoginPrompt(appInfo);
    }

    /**
     * Only logs the request; no reply script is built.
     */
    @JavascriptInterface
    public void pnaSimpleRequest(String url, String request, boolean flag, String callbackId) {
        AppLog.info("JSController", String.format("pnaSimpleRequest(): URL: '%s',  request:'%s', CallbackID: '%s'", url, request, callbackId));
    }

    /**
     * Each page lifecycle notice here and in the next few methods is forwarded to exactly one
     * bridge method, with no reply script.
     */
    @JavascriptInterface
    public void loading() {
        AppLog.info("JSController", "loading()");
        nativeBridge.onSessionExpired();
    }

    @JavascriptInterface
    public void ready() {
        AppLog.info("JSController", "ready()");
        nativeBridge.showSetup();
    }

    @JavascriptInterface
    public void aboutBox(int xCoordinate, int yCoordinate, int width, int height) {
        AppLog.info("JSController", "aboutBox()");
        nativeBridge.finishSignIn();
    }

    @JavascriptInterface
    public void noteRefreshStart() {
        AppLog.info("JSController", "noteRefreshStart()");
        nativeBridge.refreshSession();
    }

    /**
     * Only the callback id is passed on, to setUsername. notifyRefreshDone later sends
     * ctxs_refreshDone_complete(callback, false).
     */
    @JavascriptInterface
    public void refreshDone(int param1, int param2, String callbackid) {
        AppLog.info("JSController", "refreshDone()");
        nativeBridge.setUsername(callbackid);
    }

    public void notifyRefreshDone(String callbackId) {
        String refreshDone = String.format("%s('%s', false)", nativeFunctionResponse.ctxs_refreshDone_complete.name(), escapeJs(callbackId));
        nativeBridge.showLoginPrompt(refreshDone);
    }

    @JavascriptInterface
    public void settingsMenu(int xCoordinate, int yCoordinate, int width, int height) {
        AppLog.info("JSController", "settingsMenu()");
        nativeBridge.startSignIn();
    }

    @JavascriptInterface
    public void storeMenu(int xCoordinate, int yCoordinate, int width, int height) {
        AppLog.info("JSController", "storeMenu()");
        nativeBridge.showStoreMenu();
    }

    /**
     * A page-driven logoff carries no callback, so an empty callback id and the plain logoff
     * reason are passed.
     */
    @JavascriptInterface
    public void logOff() {
        AppLog.info("JSController", "logOff()");
        nativeBridge.onLogoffComplete("", LogoffReason.logoff);
    }

    /**
     * Starts from userLogoff, and a reason in jsonParameters replaces it when it names a
     * LogoffReason exactly. Example: {"reason":"inactivityTimeout"} passes inactivityTimeout.
     * Invalid JSON or a missing reason key raises JSONException, which is logged, and the default
     * is kept.
     */
    @JavascriptInterface
    public void attemptLogoff(String jsonParameters, String callBackID) {
        AppLog.info("JSController", "attemptLogoff called, jsonParameters=" + jsonParameters + ". callbackId=" + callBackID);
        LogoffReason logoffReason = LogoffReason.userLogoff;
        try {
            JSONObject reasonObj = new JSONObject(jsonParameters);
            // String.valueOf turns any JSON value into text, so a non-string reason is still
            // looked up by its textual form.
            String reason = String.valueOf(reasonObj.get("reason"));
            logoffReason = LogoffReason.valueOf(reason);
        } catch (JSONException e) {
            AppLog.info("JSController", "Error while parsing json: " + e.getMessage());
        }
        nativeBridge.onLogoffComplete(callBackID, logoffReason);
    }

    /**
     * Wraps the result word in a small JSON object string. Example: success gives
     * ctxs_attemptLogoff_complete('cb1','{"result":"success"}'). The double quotes can stay
     * unescaped because the literal is single-quoted and enum names hold no special characters.
     */
    public void notifyAttemptLogoff(String callBackID, nativeResponseType resultType) {
        String result = String.format("{\"result\":\"%s\"}", resultType.name());
        String resultInfo = String.format(Locale.getDefault(), "%s('%s','%s')", nativeFunctionResponse.ctxs_attemptLogoff_complete.name(), escapeJs(callBackID), result);
        nativeBridge.showLoginPrompt(resultInfo);
    }

    /**
     * Takes no arguments and no callback; it simply tells the page that a logoff happened.
     */
    public void notifyLogoff() {
        String resultInfo = String.format("%s()", otherNativeFunctions.ctxs_async_noteLogoff.name());
        nativeBridge.showLoginPrompt(resultInfo);
    }

    /**
     * Hands the texts to configureStore, with Text before Title, and answers success immediately
     * without waiting for any dialog outcome.
     */
    @JavascriptInterface
    public void errorDialog(String Title, String Text, String OptionalSessionID, String Messages, String callbackId) {
        AppLog.info("JSController", "errorDialog() " + Title + " : " + Text + " : " + OptionalSessionID + " : " + Messages + " : " + callbackId);
        nativeBridge.configureStore(Text, Title, OptionalSessionID, Messages);
        String errorMsg = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_errorDialog_complete.name(),
                escapeJs(callbackId), nativeResponseType.success.name());
        nativeBridge.showLoginPrompt(errorMsg);
    }

    /**
     * The callback id goes to setDeviceId. notifyUserDisplayName later answers with the escaped
     * name.
     */
    @JavascriptInterface
    public void getUserDisplayName(String callBackID) {
        AppLog.info("JSController", "getUserDisplayName() " + callBackID);
        nativeBridge.setDeviceId(callBackID);
    }

    public void notifyUserDisplayName(String callbackId, String userName) {
        String userDetails = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_getUserDisplayName_complete.name(), escapeJs(callbackId), escapeJs(userName));
        nativeBridge.showLoginPrompt(userDetails);
    }

    /**
     * Only logs whether the URL and options are non-null, never their content. notifyOpenWindow
     * answers with the URL first and the callback second, the reverse of most replies here.
     */
    @JavascriptInterface
    public void openWindow(String arguments, String options, String callbackId) {
        AppLog.verbose("JSController", "openWindow called, Url valid=" + (arguments != null) + ". options valid=" + (options != null) + ". callbackId =" + callbackId);
        nativeBridge.saveAccount(arguments, options, callbackId);
    }

    public void notifyOpenWindow(String url, String callbackId) {
        String storeInfo = String.format("%s('%s', '%s')", nativeFunctionResponse.ctxs_openWindow_complete.name(), escapeJs(url), escapeJs(callbackId));
        nativeBridge.showLoginPrompt(storeInfo);
    }

    /**
     * Forwarded to setStoreName; no reply script is built for closing.
     */
    @JavascriptInterface
    public void closeWindow(String id) {
        AppLog.verbose("JSController", "closeWindow called, id:" + id);
        nativeBridge.setStoreName(id);
    }

    /**
     * Forwarded to setServerUrl. notifyWindowClosed answers later.
     */
    @JavascriptInterface
    public void isWindowClosed(String jsStoreID, String callbackId) {
        AppLog.verbose("JSController", "isWindowClosed called, id =" + jsStoreID + ". callbackId id=" + callbackId);
        nativeBridge.setServerUrl(jsStoreID, callbackId);
    }

    /**
     * The flag is sent as the quoted text 'true' or 'false', so the page receives a string, not a
     * boolean.
     */
    public void notifyWindowClosed(String callbackId, boolean isClose) {
        String storeInfo = String.format("%s('%s', '%s')", nativeFunctionResponse.ctxs_isWindowClosed_complete.name(), escapeJs(callbackId), String.valueOf(isClose));
        nativeBridge.showLoginPrompt(storeInfo);
    }

    /**
     * Forwarded to setLocale; no reply script is built for focusing.
     */
    @JavascriptInterface
    public void focusWindow(String id) {
        AppLog.verbose("JSController", "focusWindow called, id:" + id);
        nativeBridge.setLocale(id);
    }

    @JavascriptInterface
    public void showAccounts() {
        AppLog.info("JSController", "showAccounts()");
        nativeBridge.resetSession();
    }

    /**
     * Forwarded to registerClient. notifyGoOnline answers with the URL before the callback.
     */
    @JavascriptInterface
    public void goOnline(String url, String callBackID) {
        AppLog.info("JSController", "goOnline store: " + url + " callbackId=" + callBackID);
        nativeBridge.registerClient(url, callBackID);
    }

    public void notifyGoOnline(String url, String callBackID) {
        String storeInfo = String.format(Locale.getDefault(), "%s('%s','%s')",
                nativeFunctionResponse.ctxs_goOnline_complete.name(), escapeJs(url), escapeJs(callBackID));
        nativeBridge.showLoginPrompt(storeInfo);
    }

    /**
     * The body and save key are logged only when present. All six values go to
     * configureEnvironment, and notifyAjaxComplete answers using the guid as the callback id.
     */
    @JavascriptInterface
    public void ajax(String action, String sbUrl, String packedheaders, String urlData, String saveFileKey, String callBackID) {
        AppLog.info("JSController", String.format("ajax called. Method: '%s', URL: '%s',  packedheaders:'%s', CallbackID: '%s'", action, sbUrl, packedheaders, callBackID));
        if (urlData != null) {
            AppLog.info("JSController", " data:" + urlData);
        }
        if (saveFileKey != null) {
            AppLog.info("JSController", "savefileKey:" + saveFileKey);
        }
        nativeBridge.configureEnvironment(action, sbUrl, packedheaders, urlData, saveFileKey, callBackID);
    }

    /**
     * Both headers and content are encoded with MagnifierHolder.encode before escaping. httpStatus
     * takes responseCode only when both encodes succeed. Example: response 200 with both encodes
     * succeeding reports 200. If the header encode fails, it reports 204 and failure. If only the
     * content encode fails, it reports 204, failure and empty content.
     */
    public void notifyAjaxComplete(String guid, String result, int responseCode, String responseHeaders, String responseContent) {
        String headers = "";
        String resultContent = "";
        // 204 is reported whenever the headers or the content could not be encoded
        int httpStatus = 204;
        try {
            headers = MagnifierHolder.encode(responseHeaders);
        } catch (IOException e) {
            AppLog.error("JSController", AppLog.getStackTrace(e));
            result = nativeResponseType.failure.name();
            // Overwriting responseCode makes a later successful content encode copy 204 into
            // httpStatus, so a header failure still reports 204.
            responseCode = 204;
        }
        try {
            resultContent = MagnifierHolder.encode(responseContent);
            httpStatus = responseCode;
        } catch (IOException e) {
            AppLog.error("JSController", AppLog.getStackTrace(e));
            result = nativeResponseType.failure.name();
        }
        // The status goes in unquoted through %d, so the page sees a number. result is escaped
        // because callers supply it as free text.
        String resultInfo = String.format(Locale.getDefault(), "%s('%s','%s', %d, '%s', '%s' )",
                nativeFunctionResponse.ctxs_ajax_complete.name(), escapeJs(guid), escapeJs(result), httpStatus, escapeJs(headers), escapeJs(resultContent));
        nativeBridge.showLoginPrompt(resultInfo);
    }


    /**
     * Synchronous: the string from buildRequestUrl is returned straight to the page.
     */
    @JavascriptInterface
    public String sync_getFileUri(String path) {
        AppLog.info("JSController", "getFileUri() " + path);
        return nativeBridge.buildRequestUrl(path);
    }

    /**
     * traceCount takes priority over suspendTimeSeconds. Example: count 3 gives "++3 msg"; count 0
     * with 5 seconds gives "+5 msg"; both zero leaves the message unchanged.
     */
    @JavascriptInterface
    public void writeTraceMessage(String message, long timestamp, long traceCount, long suspendTimeSeconds) {
        if (traceCount != 0) {
            message = "++" + traceCount + " " + message;
        } else if (suspendTimeSeconds > 0) {
            message = "+" + suspendTimeSeconds + " " + message;
        }
        AppLog.info("JSController", "writeTraceMessage:" + message);
        // Written to the file log with the page's own timestamp rather than the time of arrival.
        FileLoggerService.Companion.logEventWithTimestamp(CitrixApplication.getApplication(), message, timestamp);
    }

    /**
     * StorefrontWebApi.parse splits the content into lists of app info, resource info and other
     * objects. Any exception, from parsing or from applyStoreData, is logged and swallowed.
     */
    @JavascriptInterface
    public void dispatchEventToNative2(String upsContent) {
        AppLog.info("JSController", "dispatchEventToNative2 called,upsContent = " + upsContent);

        try {
            Triple<ArrayList<StorefrontWebApi.StoreAppInfo>, ArrayList<StorefrontWebApi.StoreResourceInfo>, ArrayList<Object>> storeList = StorefrontWebApi.parse(upsContent);
            nativeBridge.applyStoreData(storeList);
        } catch (Exception e) {
            AppLog.error("JSController", "Exception while adding shortcuts " + e.getLocalizedMessage());
        }
    }

    /**
     * Persists the page's data format choices. JSON that parses to null or lacks dataFormats
     * writes nothing, and any exception is logged and swallowed.
     */
    @JavascriptInterface
    public void setUserPreferences(String upsContent) {
        AppLog.info("JSController", "setUserPreferences called,upsContent = " + upsContent);
        try {
            UserPreferences userPreferences = jsonParser.fromJson(upsContent, UserPreferences.class);
            UserPreferences.DataFormats dataFormats = userPreferences != null ? userPreferences.getDataFormats() : null;
            if (dataFormats != null) {
                // The four values go into the private "fcmSharedPreference" file. apply() writes
                // in the background, so the bridge thread does not wait on disk.
                SharedPreferences sharedPreferences = CitrixApplication.getApplication().getContext().getSharedPreferences("fcmSharedPreference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("dateFormat", dataFormats.getDateFormat());
                editor.putString("timeFormat", dataFormats.getTimeFormat());
                editor.putString("decimalSeparator", dataFormats.getDecimalSeparator());
                editor.putString("thousandSeparator", dataFormats.getThousandSeparator());
                editor.apply();
            }

        } catch (Exception e) {
            AppLog.error("JSController", AppLog.getStackTrace(e));
        }
    }

    /**
     * Forwarded to setDomain. notifyLaunchMSTeams answers, keyed by the app id.
     */
    @JavascriptInterface
    public void launchMSTeams(String jsonParameters, String callbackId) {
        AppLog.info("JSController", "launchMSTeams called, jsonParameters=" + jsonParameters + ". callbackId=" + callbackId);
        nativeBridge.setDomain(jsonParameters, callbackId);
    }

    /**
     * Forwarded to updateToken. notifyLaunchShareFile answers, keyed by the app id.
     */
    @JavascriptInterface
    public void launchShareFile(String jsonParameters, String callbackId) {
        AppLog.info("JSController", "launchShareFile called, jsonParameters=" + jsonParameters + ". callbackId=" + callbackId);
        nativeBridge.updateToken(jsonParameters, callbackId);
    }

    /**
     * A true flag sends success and a false flag sends failure, as for the other launch replies.
     */
    public void notifyLaunchMSTeams(String appID, boolean launchSuccess) {
        String result = (launchSuccess ? nativeResponseType.success : nativeResponseType.failure).name();
        String resultInfo = String.format(Locale.getDefault(), "%s('%s','%s')", nativeFunctionResponse.ctxs_launchMSTeams_complete.name(), escapeJs(appID), result);
        nativeBridge.showLoginPrompt(resultInfo);
    }

    public void notifyLaunchApp(String appID, boolean launchSuccess) {
        String result = (launchSuccess ? nativeResponseType.success : nativeResponseType.failure).name();
        String resultInfo = String.format(Locale.getDefault(), "%s('%s','%s')", nativeFunctionResponse.ctxs_launchApp_complete.name(), escapeJs(appID), result);
        nativeBridge.showLoginPrompt(resultInfo);
    }

    public void notifyLaunchShareFile(String appID, boolean launchSuccess) {
        String result = (launchSuccess ? nativeResponseType.success : nativeResponseType.failure).name();
        String resultInfo = String.format(Locale.getDefault(), "%s('%s','%s')", nativeFunctionResponse.ctxs_launchShareFile_complete.name(), escapeJs(appID), result);
        nativeBridge.showLoginPrompt(resultInfo);
    }

    /**
     * Looks up the callbacks feature flag for the current account id. sync_getCapabilities uses it
     * to decide whether the four window functions are advertised.
     */
    public boolean isNewJsCallbacksEnabled() {
        boolean newCallbacksEnabled = FeatureFlags.getInstance()
                .isEnabled(R.string.rfandroid_4652_iws_js_callbacks,
                        nativeBridge.getAccountId());
        AppLog.error("JSController", "Is new JS callbacks enabled:" + newCallbacksEnabled + ", storeId:" + nativeBridge.getAccountId());
        return newCallbacksEnabled;
    }
}
