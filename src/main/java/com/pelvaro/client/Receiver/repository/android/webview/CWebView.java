/*
 * A WebView subclass with two setup paths that share one settings routine. setupClients stores the
 * menu listener and installs the CWebView clients, while setupWebUi stores the page contract and
 * installs logging clients. Each path sets its field before applySettings, which branches on which
 * of the two is non-null. The listener also receives link context menus and every started action
 * mode.
 */
package com.pelvaro.client.Receiver.repository.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.StoreBrowserPresenter;
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks;
import com.pelvaro.client.Receiver.mvpn.TunnelledWebView;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.EnforcementUtils;
import com.pelvaro.client.Receiver.util.AppLog;
import browser.WebViewCallback;
import app.featureflag.FeatureFlags;

public class CWebView extends TunnelledWebView{

    /**
     * Set only by setupWebUi. applySettings enables script-opened windows only when it is set and
     * reports window.open support.
     */
    private StoreBrowserPresenter pageContract = null;
    /**
     * Set only by setupClients. A non-null value turns on zoom, no-cache loading and the tunnel
     * user-agent suffix, and it receives menu and action-mode callbacks.
     */
    private WebViewCallbacks contextMenuListener = null;

    public CWebView(Context context) {
        this(context, null);
    }

    public CWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setupClients(WebViewCallbacks menuListeners, WebViewCallback callback) {
        contextMenuListener = menuListeners;
        // The cache is cleared, disk files included, each time this path is set up.
        clearCache(true);
        // Called after contextMenuListener is set, so this path always gets zoom and
        // LOAD_NO_CACHE.
        applySettings();
        CWebViewChromeClient chromeClient = new CWebViewChromeClient(contextMenuListener, callback);
        CWebViewClient viewClient = new CWebViewClient(contextMenuListener, callback);

        setWebViewClient(viewClient);
        setWebChromeClient(chromeClient);
    }

    public void setupWebUi(StoreBrowserPresenter webUiContract) {
        this.pageContract = webUiContract;

        // contextMenuListener is still null here unless setupClients ran earlier on this view.
        // Zoom then follows the feature flag, and tablets get the trimmed user agent.
        applySettings();
        LoggingWebViewClient viewClient = new LoggingWebViewClient(this.pageContract);
        LoggingWebChromeClient chromeClient = new LoggingWebChromeClient(this.pageContract);

        setWebViewClient(viewClient);
        setWebChromeClient(chromeClient);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        if (contextMenuListener != null) {
            WebView.HitTestResult result = getHitTestResult();
            // Only links with an src URL reach the listener, which gets that URL from getExtra.
            // Other hit types get just the default menu.
            if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                contextMenuListener.onCreateContextMenu(menu, result.getExtra());
            }
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        ActionMode mode = super.startActionMode(callback);
        if (contextMenuListener != null) {
            contextMenuListener.onActionModeStarted(mode);
        }
        return mode;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        ActionMode mode = super.startActionMode(callback, type);
        if (contextMenuListener != null) {
            contextMenuListener.onActionModeStarted(mode);
        }
        return mode;
    }

    private void applySettings() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);

        // Zoom is off only when no listener is set and the flag is enabled for the global store
        // id. For example, setupWebUi with the flag on gives no zoom, and with it off gives pinch
        // zoom without on-screen buttons.
        if (contextMenuListener != null || !FeatureFlags.getInstance().isEnabled(R.string.rfandroid_4699_web_ui_changes, CitrixApplication.getApplication().getString(R.string.globalstoreguid))) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }
        else {
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
        }

        // The enforcement suffix is appended only in listener mode while a tunnel is available.
        if (contextMenuListener != null && isTunnelAvailable()) {
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + EnforcementUtils.getUserAgentSuffix());
        }

        if (contextMenuListener == null && AndroidUtil.isTablet(getContext())) {
            String ua = webSettings.getUserAgentString();
            AppLog.info("CWebView", "initial UA string:" + ua);
            // Removes every "Mobile" token. For example, "... Mobile Safari/537.36" becomes "...
            // Safari/537.36", so the string no longer marks a phone.
            ua = ua.replaceAll("Mobile", "");
            webSettings.setUserAgentString(ua);
        }

        // Pop-up windows opened by script are allowed only where the store supports window.open.
        if (pageContract != null && pageContract.isWindowOpenSupported()) {
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        } else {
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Listener mode never reads from the cache; Web UI mode uses the default cache policy.
        if (contextMenuListener != null) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
    }
}
