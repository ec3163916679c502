/*
 * Declares the calls a store browser presenter answers, on top of ContextAware. They cover the
 * WebView and page navigation, login and form filling, and store content. They also cover resource
 * launches and app installs, push registration, session and cookie lookups, and user messages such
 * as toasts, snackbars and dialogs. The interface holds no state, so implementers own all of it;
 * the page bridge can only be read back after attachWebView has run.
 */
package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import app.injection.UseCaseFactory;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.presenters.MobileAppController;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.StorefrontWebApi;
import com.pelvaro.client.Receiver.util.SessionInfo;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import kotlin.Triple;

public interface StoreBrowserPresenter extends ContextAware {
    /**
     * All six arguments are plain strings, so callers must keep their order; the compiler will not
     * catch a swap.
     */
    void fillLoginForm(String first, String second, String third, String fourth, String fifth, String sixth);

    /**
     * The triple's first list holds app entries, the second holds resource entries, and the third
     * holds untyped objects that callers must cast themselves.
     */
    void showStoreContent(Triple<ArrayList<StorefrontWebApi.StoreAppInfo>, ArrayList<StorefrontWebApi.StoreResourceInfo>, ArrayList<Object>> storeContent);

    boolean handleSslError(String url, SslCertificate certificate);

    void showProgress();

    void hideProgress();

    void showNoNetwork();

    void showStoreUrl(String url);

    void loadUrl(String url);

    void showResources(List<Resource> resources);

    void showEmptyState();

    void clearCookies();

    boolean canGoBack();

    boolean canGoForward();

    void handleBackForwardNavigation();

    void navigateTo(String url);

    void stopLoading();

    void checkStoreChanged();

    boolean isOffline();

    String getCurrentUrl();

    boolean openFileChooser(ValueCallback<Uri[]> filePathCallback);

    boolean hasPendingRequest();

    /**
     * Like fillLoginForm, this takes positional strings whose order the type system cannot check.
     */
    void submitForm(String first, String second, String third);

    void setCredentials(String username, String password);

    SessionInfo getCurrentSessionInfo();

    void handleTeamsLaunch(String launchData, String transactionId);

    String getCookie(String url);

    String getUserAgent();

    void showConfirmation(String title, String message, boolean flag);

    /**
     * Registers the device id for push messages; the request's subscription joins the given ones.
     */
    void registerPushDevice(String id, CompositeDisposable subscription);

    /**
     * Takes two strings, as launchApp does, but returns an XMAdapter.InstallAppResult instead of
     * nothing.
     */
    XMAdapter.InstallAppResult installApp(String first, String second);

    void launchApp(String first, String second);

    void refreshPage();

    void showToast(String message);

    String getStoreUrl();

    void setFullscreen(boolean fullscreen);

    void showMessage(String message);

    void hideKeyboard();

    void processPendingInstalls();

    /** The id (title) of the store this browser shows. */
    String getCurrentStoreID();

    UseCaseFactory getDownloadManager();

    void attachWebView(WebView webView);

    /** The store page's bridge that attachWebView registered on the web view: the page's answers go through it. */
    JavaScriptService getJavaScriptService();

    boolean isWindowOpenSupported();

    void updateAccount(String resourceId);

    void showSnackbar(String message);

    String resolveUrl(String url);

    void refreshDiscoveryDocument();

    String buildAuthUrl(String url);

    void forwardMessage(Message message);

    MobileAppController getAppController();

    /**
     * Both ids are strings, so swapping launchParams and resourceId still compiles.
     */
    void launchResource(String launchParams, String resourceId, boolean isLeaseLaunch);

    /**
     * Looks up a session by store identifier, whereas getCurrentSessionInfo takes no argument.
     */
    SessionInfo getSessionInfo(String storeIdentifier);

    void onLogoff(String message, JavaScriptService.LogoffReason reason);

    /**
     * Carries two separate flags: whether the install happened, and whether a launch should follow
     * it.
     */
    void onMobileAppInstallResult(String resourceId, boolean installed, boolean launchAfterInstall);

    List<Resource> getResources();

    void showErrorMessage(String message);

    void requestEnrollmentMode();

    void restartApp();

    /**
     * Takes a WebView back/forward list and a flag and returns a boolean; applyHistory takes the
     * same pair and returns nothing.
     */
    boolean handleBackForward(WebBackForwardList history, boolean flag);

    void applyHistory(WebBackForwardList history, boolean flag);

    boolean setRefreshEnabled(boolean enabled);
}
