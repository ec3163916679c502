package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.StoreBrowserView;
import com.pelvaro.client.Receiver.contracts.StoreBrowserView2;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.ui.dialogs.LeaseLaunchProgressDialog;
import com.pelvaro.client.Receiver.ui.dialogs.RetryDialog;
import com.pelvaro.mdm.api.models.EnrollmentTokens;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

import java.util.List;
import java.util.Map;

import lease.launch.LeaseLaunchInfo;

/**
 * The store's web interface in a web view: the presenter (the Koin factory for StoreBrowserView2,
 * with the "storeId" extra) loads the store and hands its web view here; this screen shows it,
 * the progress and the messages, and forwards launches and file choosers. The contract's
 * setProgress(int) is Activity's own (final) method.
 */
public class StoreWebActivity extends BaseActivity implements StoreBrowserView {
    private StoreBrowserView2 presenter;
    private ViewGroup container;
    private View progress;
    private TextView status;
    private LeaseLaunchProgressDialog leaseProgressDialog;
    private RetryDialog retryDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_web);
        container = findViewById(R.id.store_web_container);
        progress = findViewById(R.id.store_web_progress);
        status = findViewById(R.id.store_web_status);
        String storeId = getIntent().getStringExtra("storeId");
        presenter = KoinJavaComponent.get(StoreBrowserView2.class, null,
                () -> DefinitionParametersKt.parametersOf(this, storeId));
        presenter.attachContext(this);
        presenter.attachWebView(new WebView(this));
        presenter.showStoreUrl(getIntent().getStringExtra("storeUrl"));
    }

    private void show(String message) {
        status.setText(message);
    }

    @Override public void onResponse(String url, ResponseType type, int status, String contentType, Map<String, String> headers) { onResponseType(url, type); }
    @Override public void onResponseType(String url, ResponseType type) { hideProgress(); }
    @Override public void onAuthHeaders(Map<String, String> headers, String target, boolean required, boolean success) { if (!success) show(target); }

    @Override
    public void attachWebView(WebView webView) {
        if (webView.getParent() == null) {
            container.removeAllViews();
            container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override public void openFileChooser(ValueCallback<Uri[]> filePathCallback) { presenter.openFileChooser(filePathCallback); }
    @Override public void dispatchMessage(Message message) { presenter.forwardMessage(message); }
    @Override public void hideSearch() { }
    @Override public void updateSubscription(String url, boolean subscribed, boolean favorite) { presenter.refreshPage(); }
    @Override public void setStatus(String url, int value, boolean success) { progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE); }
    @Override public void showNotice(String url, boolean success, boolean favorite) { show(url); }
    @Override public void onInstallResult(String srid, XMAdapter.InstallAppResult result) { show(String.valueOf(result)); }
    @Override public void onLogoffRequested(String message, JavaScriptService.LogoffReason reason) { showLogoffPrompt(message, reason); }

    @Override
    public void launchResourceWithOptions(String storeUrl, String resourceId, Resource resource, String source, boolean addShortcut, boolean subscribe) {
        presenter.launchApp(storeUrl, resourceId);
    }

    @Override public void openUrl(String value) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
    @Override public void showResourceInfo(String srid, Resource appDetails) { show(appDetails.getTitle()); }
    @Override public void clearSession() { CookieManager.getInstance().removeAllCookies(null); }
    @Override public void onCredentialsRequired(String value1, String value2, boolean required, boolean retry) { showLoginForm(value1, value2); }
    @Override public void showResource(String srid, Resource resource, Resource.ResourceType type, long timeout) { show(resource.getTitle()); }
    @Override public void displayResources(List<Resource> resources) { presenter.showResources(resources); }
    @Override public void updateFavourite(Resource resource, boolean isFavourite) { setFavourite(resource.getTitle(), isFavourite); }
    @Override public void onRefreshDone(String value) { onRefreshComplete(); }
    @Override public void onRefreshComplete() { hideProgress(); }
    @Override public void setSearchEnabled(String value, boolean enabled) { }
    @Override public void showLogoffPrompt(String message, JavaScriptService.LogoffReason reason) { show(message); }
    @Override public void reloadPage() { presenter.refreshPage(); }
    @Override public void startDownload(String value1, Resource resource, Resource.ResourceType type, long timeout) { showDownloadStarted(resource.getTitle(), type, timeout); }
    @Override public void showDownloadStarted(String title, Resource.ResourceType type, long timeout) { show(title); }
    @Override public void setCookie(String value1, String value2) { CookieManager.getInstance().setCookie(value1, value2); }
    @Override public void clearList() { container.removeAllViews(); }
    @Override public void showProgress() { progress.setVisibility(View.VISIBLE); }
    @Override public void hideProgress() { progress.setVisibility(View.GONE); }
    @Override public void setFavourite(String resourceId, boolean isFavourite) { }
    @Override public void setPinned(String resourceId, boolean isPinned) { }
    @Override public void setSubscribed(String resourceId, boolean isSubscribed) { }
    @Override public void launchLease(String url, String resourceId, LeaseLaunchInfo info, Resource.ResourceType type) { presenter.launchApp(url, resourceId); }
    @Override public void onEnrollmentTokens(EnrollmentTokens tokens) { }

    @Override
    public LeaseLaunchProgressDialog getLeaseProgressDialog() {
        if (leaseProgressDialog == null) {
            leaseProgressDialog = new LeaseLaunchProgressDialog(this, getLayoutInflater());
        }
        return leaseProgressDialog;
    }

    @Override public void showNoStores() { show(getString(R.string.store_list_empty)); }
    @Override public void showTitledMessage(String title, String message) { show(title + "\n" + message); }
    @Override public void showLoginForm(String storeUrl, String message) { show(message); }
    @Override public void showRetryPrompt() { show(getString(R.string.browser_refresh_error)); }
    @Override public void promptSaveCredentials(String userName, String password, boolean update) { presenter.saveCredentials(userName, password); }

    @Override
    public RetryDialog getRetryDialog() {
        if (retryDialog == null) {
            retryDialog = new RetryDialog(this, getLayoutInflater());
        }
        return retryDialog;
    }

    @Override
    public void onError2(ErrorType e) {
        hideProgress();
        show(String.valueOf(e));
    }
}
