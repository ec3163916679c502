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
 * StoreBrowserView2.
 */
public interface StoreBrowserView extends ErrorListener<StoreBrowserView2>
{
    /**
     * Response details for a URL, including the status, content type and headers.
     */
    void onResponse(String url, ResponseType type, int status, String contentType, Map<String, String> headers);
    void onResponseType(String url, ResponseType type);
    void onAuthHeaders(Map<String, String> headers, String target, boolean required, boolean success);
    void attachWebView(WebView webView);
    void openFileChooser(ValueCallback<Uri[]> filePathCallback);
    void dispatchMessage(Message message);
    void setProgress(int progress);
    void hideSearch();
    void updateSubscription(String url, boolean subscribed, boolean favorite);
    void setStatus(String url, int progress, boolean success);
    void showNotice(String url, boolean success, boolean favorite);
    /**
     * result is one of XMAdapter.InstallAppResult for the resource srid.
     */
    void onInstallResult(String srid, XMAdapter.InstallAppResult result);
    void onLogoffRequested(String message, JavaScriptService.LogoffReason reason);
    /**
     * addShortcut and subscribe are separate options applied to the same launch.
     */
    void launchResourceWithOptions(String storeUrl, String resourceId, Resource resource, String source, boolean addShortcut,boolean subscribe);
    void openUrl(String value);
    void showResourceInfo(String srid, Resource appDetails);
    void clearSession();
    void onCredentialsRequired(String value1, String value2, boolean required, boolean retry);
    void showResource(String srid, Resource resource, Resource.ResourceType type, long timeout);
    void displayResources(List<Resource> resources);
    void updateFavourite(Resource resource, boolean isFavourite);
    void onRefreshDone(String value);
    void onRefreshComplete();
    void setSearchEnabled(String value, boolean enabled);
    void showLogoffPrompt(String message, JavaScriptService.LogoffReason reason);
    void reloadPage();
    void startDownload(String value1, Resource resource, Resource.ResourceType type, long timeout);
    void showDownloadStarted(String title, Resource.ResourceType type, long timeout);
    void setCookie(String value1, String value2);
    void clearList();
    void showProgress();
    void hideProgress();
    void setFavourite(String resourceId, boolean isFavourite);
    void setPinned(String resourceId, boolean isPinned);
    void setSubscribed(String resourceId, boolean isSubscribed);
    /**
     * Starts a lease-based launch using LeaseLaunchInfo, separate from launchResourceWithOptions.
     */
    void launchLease(String url, String resourceId, LeaseLaunchInfo info, Resource.ResourceType type);
    void onEnrollmentTokens(EnrollmentTokens tokens);

    LeaseLaunchProgressDialog getLeaseProgressDialog();
    void showNoStores();
    void showTitledMessage(String title, String message);

    void showLoginForm(String storeUrl, String message);
    void showRetryPrompt();
    /**
     * update tells the view that credentials are already saved, as opposed to a first save.
     */
    void promptSaveCredentials(String userName, String password, boolean update);

    RetryDialog getRetryDialog();
}
