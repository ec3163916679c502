package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.ui.ErrorListener;
import com.pelvaro.client.Receiver.ui.dialogs.LeaseLaunchProgressDialog;
import com.pelvaro.client.Receiver.ui.dialogs.RetryDialog;
import com.pelvaro.mdm.api.models.EnrollmentTokens;

import java.util.List;
import java.util.Map;

import lease.launch.LeaseLaunchInfo;

/**
 * View contract for the web store browser. Its errors are reported through ErrorListener typed on
 * StoreBrowserPresenter.
 */
public interface StoreBrowserView extends ErrorListener<StoreBrowserPresenter>
{
    /**
     * Hands a page's ajax request its answer: status, headers and body, under its callback id.
     */
    void returnAjaxResponse(String callbackId, int statusCode, Map<String, String> headers, String body, String url);
    void notifyWebAuthResult(String storeId, ResponseType result);
    void launchSessionWithParams(Map<String, String> params, String resourceId, boolean launch, boolean isLeaseLaunch);
    void attachWebView(WebView webView);
    void openFileChooser(ValueCallback<Uri[]> filePathCallback);
    void forwardMessage(Message message);
    void goBackSteps(int steps);
    void promptEnrollSecureHub();
    void updateSubscription(String url, boolean subscribed, boolean favorite);
    void notifyLaunchFailure(String transactionId, int errorCode, boolean retry);
    void showNotice(String url, boolean success, boolean favorite);
    /**
     * result is one of XMAdapter.InstallAppResult for the install's transaction.
     */
    void notifyInstallResult(String transactionId, XMAdapter.InstallAppResult result);
    /** installed tells the page whether the mobile app of the callback is on the device. */
    void notifyInstallState(String callbackId, boolean installed, boolean isLaunchResource);
    /** The mobile app is to be installed or launched from the work profile, not from here. */
    void notifyLaunchState(String callbackId, boolean isInstallApp, boolean isLaunchResource);
    void reportLaunchResult(String callbackId, String storeAppId, Resource resource, String tag, boolean launched, boolean isLaunchResource);
    void showLogoffError(String storeId, JavaScriptService.LogoffReason reason);
    /**
     * addShortcut and subscribe are separate options applied to the same launch.
     */
    void launchResourceWithOptions(String storeUrl, String resourceId, Resource resource, String source, boolean addShortcut,boolean subscribe);
    void openUrl(String value);
    void showResourceDocument(String resourceId, Resource resource);
    void promptInstallSecureHub();
    void notifyFavouriteChanged(String key, String message, boolean added, boolean success);
    void onLeaseLaunch(String resourceId, Resource resource, Resource.ResourceType type, long launchTime);
    void showImagesLoading(List<Resource> resources);
    void updateFavourite(Resource resource, boolean isFavourite);
    void notifyStoreRefreshed(String resourceId);
    void promptUpgradeSecureHub();
    void notifyTeamsLaunchState(String transactionId, boolean launched);
    void showLogoffScreen(String message, JavaScriptService.LogoffReason reason);
    void reloadPage();
    void onIcaLaunch(String resourceId, Resource resource, Resource.ResourceType type, long launchTime);
    void notifyIcaDownloaded(String result, Resource.ResourceType type, long time);
    void saveWebConfigUser(String resourceId, String webConfigUser);
    void resetStoreState();
    void showProgress();
    void hideProgress();
    void showCommandStatus(String transactionId, boolean success);
    void updateLaunchState(String resourceId, boolean launched);
    void updateLaunchStateAsync(String resourceId, boolean launched);
    /**
     * Starts a lease-based launch using LeaseLaunchInfo, separate from launchResourceWithOptions.
     */
    void launchLease(String url, String resourceId, LeaseLaunchInfo info, Resource.ResourceType type);
    void onEnrollmentTokens(EnrollmentTokens tokens);

    LeaseLaunchProgressDialog createLeaseDialog();
    void showLaunchWarning();
    void showHostMismatch(String host, String gatewayUrl);

    void updateSaasUrl(String resourceId, String url);
    void showTeamsInstallPrompt();
    /**
     * installed tells whether the Teams app is already on the device.
     */
    void launchTeams(String launchData, String transactionId, boolean installed);

    RetryDialog createRetryDialog();

    /** The page's menus (settingsMenu, aboutBox, showAccounts, storeMenu, errorDialog): the app's own screens for them. */
    void showSettings();
    void showAbout();
    void showAccounts();
    void showStoreMenu();
    void showErrorDialog(String title, String text);
    /** The page's web window (openWindow; isWindowClosed, closeWindow, focusWindow by the id its answer gave). */
    void openWindow(String url, String callbackId);
    void answerWindowClosed(String windowId, String callbackId);
    void closeWindow(String windowId);
    void focusWindow(String windowId);
}
