package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.StoreBrowserView;
import com.pelvaro.client.Receiver.contracts.StoreBrowserPresenter;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;
import com.pelvaro.client.Receiver.ui.dialogs.LeaseLaunchProgressDialog;
import com.pelvaro.client.Receiver.ui.dialogs.RetryDialog;
import com.pelvaro.client.Receiver.ui.fragments.OpenWindowFragment;
import com.pelvaro.client.Receiver.ui.fragments.WindowEventListener;
import com.pelvaro.client.Receiver.ui.fragments.WorkProfileConsent;
import com.pelvaro.mdm.api.models.EnrollmentTokens;

import androidx.fragment.app.Fragment;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.injection.CoreComponentProvider;
import io.reactivex.subjects.PublishSubject;
import lease.launch.LeaseLaunchInfo;

/**
 * The store's web interface in a web view: the presenter (the Koin factory for StoreBrowserPresenter,
 * with the "storeID" extra) loads the store and hands its web view here; this screen shows it,
 * the progress and the messages, forwards launches and file choosers, and opens what the page's
 * menus and windows ask for. The contract's setProgress(int) is Activity's own (final) method.
 */
public class StoreWebActivity extends BaseActivity implements StoreBrowserView, WindowEventListener {
    private StoreBrowserPresenter presenter;
    private ViewGroup container;
    private WebView webView;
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
        String storeId = getIntent().getStringExtra("storeID");
        presenter = KoinJavaComponent.get(StoreBrowserPresenter.class, null,
                () -> DefinitionParametersKt.parametersOf(this, storeId));
        presenter.attachContext(this);
        presenter.attachWebView(webView = new WebView(this));
        // A sign-in round of the store's web interface: its result comes back in notifyWebAuthResult, whose success opens the web UI.
        presenter.navigateTo(storeId);
        presenter.showStoreUrl(storeId);
    }

    private void show(String message) {
        status.setText(message);
    }

    @Override
    public void returnAjaxResponse(String callbackId, int statusCode, Map<String, String> headers, String body, String url) {
        hideProgress();
        String lines = headers == null ? "" : headers.entrySet().stream().map(h -> h.getKey() + ": " + h.getValue()).collect(Collectors.joining("\r\n"));
        presenter.getJavaScriptService().notifyAjaxComplete(callbackId, JavaScriptService.nativeResponseType.success.name(), statusCode, lines, body);
    }
    @Override public void notifyWebAuthResult(String storeId, ResponseType result) { runOnUiThread(() -> { hideProgress(); show(String.valueOf(result)); if (result == ResponseType.WEB_AUTH_SUCCESS && getIntent().getStringExtra("storeID").equals(storeId)) presenter.handleBackForwardNavigation(); }); }
    @Override public void launchSessionWithParams(Map<String, String> params, String resourceId, boolean launch, boolean isLeaseLaunch) { show(resourceId); }

    @Override
    public void attachWebView(WebView webView) {
        if (webView.getParent() == null) {
            container.removeAllViews();
            container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override public void openFileChooser(ValueCallback<Uri[]> filePathCallback) { presenter.openFileChooser(filePathCallback); }
    @Override
    public void forwardMessage(Message message) {
        WebView window = new WebView(this);
        attachWebView(window);
        ((WebView.WebViewTransport) message.obj).setWebView(window);
        message.sendToTarget();
    }
    @Override
    public void goBackSteps(int steps) {
        if (container.getChildAt(0) instanceof WebView) ((WebView) container.getChildAt(0)).goBackOrForward(steps);
    }

    @Override public void promptEnrollSecureHub() { show(getString(R.string.secure_hub_enroll)); }
    @Override public void updateSubscription(String url, boolean subscribed, boolean favorite) { presenter.refreshPage(); }
    @Override public void notifyLaunchFailure(String transactionId, int errorCode, boolean retry) { show(getString(R.string.browser_launch_error, errorCode, transactionId)); }
    @Override public void showNotice(String url, boolean success, boolean favorite) { show(url); }
    @Override public void notifyInstallResult(String transactionId, XMAdapter.InstallAppResult result) { show(String.valueOf(result)); presenter.getJavaScriptService().notifyInstallApp(transactionId, result); }
    @Override public void notifyInstallState(String callbackId, boolean installed, boolean isLaunchResource) { hideProgress(); show(getString(installed ? R.string.mobile_app_installed : R.string.mobile_app_not_installed, callbackId)); answerLaunch(callbackId, installed, isLaunchResource); }
    /** The app is for the work profile: the consent's enroll (1) fetches the enrollment tokens that start it. */
    @Override
    public void notifyLaunchState(String callbackId, boolean isInstallApp, boolean isLaunchResource) {
        runOnUiThread(() -> {
            hideProgress();
            show(getString(R.string.mobile_app_work_profile, callbackId));
            WorkProfileConsent consent = new WorkProfileConsent();
            consent.setListener(PublishSubject.create());
            consent.getListener().filter(choice -> choice == 1).subscribe(choice -> {
                consent.dismiss();
                presenter.getAppController().fetchEnrollmentToken(callbackId, isInstallApp, isLaunchResource);
            });
            consent.show(getSupportFragmentManager(), "workProfileConsent");
        });
    }
    @Override public void reportLaunchResult(String callbackId, String storeAppId, Resource resource, String tag, boolean launched, boolean isLaunchResource) { hideProgress(); show(getString(launched ? R.string.mobile_app_launched : R.string.mobile_app_launch_failed, tag)); answerLaunch(callbackId, launched, isLaunchResource); }

    /** The page's launchResource (isLaunchResource) or launchApp call gets its answer. */
    private void answerLaunch(String callbackId, boolean launched, boolean isLaunchResource) {
        if (isLaunchResource) presenter.getJavaScriptService().notifyLaunchResource(callbackId, launched);
        else presenter.getJavaScriptService().notifyLaunchApp(callbackId, launched);
    }
    @Override public void showLogoffError(String storeId, JavaScriptService.LogoffReason reason) { show(String.valueOf(reason)); presenter.getJavaScriptService().notifyAttemptLogoff(storeId, JavaScriptService.nativeResponseType.failure); }

    @Override
    public void launchResourceWithOptions(String storeUrl, String resourceId, Resource resource, String source, boolean addShortcut, boolean subscribe) {
        presenter.launchApp(storeUrl, resourceId);
    }

    /** The store's web UI (the presenter's handleBackForwardNavigation) loads in the presenter's web view. */
    @Override public void openUrl(String value) { attachWebView(webView); webView.loadUrl(value); }
    @Override public void showResourceDocument(String resourceId, Resource resource) { show(resource.getTitle()); }
    @Override public void promptInstallSecureHub() { show(getString(R.string.secure_hub_install)); }
    @Override public void notifyFavouriteChanged(String key, String message, boolean added, boolean success) { show(message); presenter.getJavaScriptService().notifySubscriptionChange(key, message, added, success); }
    @Override public void onLeaseLaunch(String resourceId, Resource resource, Resource.ResourceType type, long launchTime) { show(resourceId); launch(resource, type, launchTime); answerLaunch(resourceId, resource != null, true); }
    @Override public void showImagesLoading(List<Resource> resources) { showProgress(); }
    @Override public void updateFavourite(Resource resource, boolean isFavourite) { show(resource.getTitle()); }
    @Override public void notifyStoreRefreshed(String resourceId) { hideProgress(); presenter.getJavaScriptService().notifyRefreshDone(resourceId); }
    @Override public void promptUpgradeSecureHub() { show(getString(R.string.secure_hub_upgrade)); }
    @Override public void notifyTeamsLaunchState(String transactionId, boolean launched) { hideProgress(); presenter.getJavaScriptService().notifyLaunchMSTeams(transactionId, launched); }
    @Override public void showLogoffScreen(String message, JavaScriptService.LogoffReason reason) { show(message); presenter.getJavaScriptService().notifyAttemptLogoff(message, JavaScriptService.nativeResponseType.success); }
    @Override public void reloadPage() { presenter.refreshPage(); }
    @Override public void onIcaLaunch(String resourceId, Resource resource, Resource.ResourceType type, long launchTime) { show(resourceId); launch(resource, type, launchTime); answerLaunch(resourceId, resource != null, false); }
    /** The downloaded ICA text rides on the resource: the HDX launcher opens the session screen with it, as the store browser's launch does. */
    private void launch(Resource resource, Resource.ResourceType type, long launchTime) {
        if (resource != null) ServiceLocator.getCertificateManager().launchFromResource(this, resource, getIntent().getStringExtra("storeID"), type, launchTime);
    }
    @Override public void notifyIcaDownloaded(String result, Resource.ResourceType type, long time) { hideProgress(); }
    @Override public void saveWebConfigUser(String resourceId, String webConfigUser) { presenter.getJavaScriptService().notifyUserDisplayName(resourceId, webConfigUser); }
    @Override public void resetStoreState() { container.removeAllViews(); }
    @Override public void showProgress() { progress.setVisibility(View.VISIBLE); }
    @Override public void hideProgress() { progress.setVisibility(View.GONE); }
    @Override public void showCommandStatus(String transactionId, boolean success) { hideProgress(); presenter.getJavaScriptService().notifyLaunchShareFile(transactionId, success); }
    @Override public void updateLaunchState(String resourceId, boolean launched) { hideProgress(); answerLaunch(resourceId, launched, true); }
    @Override public void updateLaunchStateAsync(String resourceId, boolean launched) { runOnUiThread(this::hideProgress); answerLaunch(resourceId, launched, false); }
    /** The lease library resolved the launch (LeaseLaunchHandler): its launch file starts the session with the lease's details. */
    @Override
    public void launchLease(String callBackId, String icaFile, LeaseLaunchInfo info, Resource.ResourceType type) {
        ServiceLocator.getCertificateManager().launchWithLease(this, icaFile, getIntent().getStringExtra("storeID"), info, type);
        answerLaunch(callBackId, true, true);
    }
    /** The work profile's enrollment tokens are fetched: the device's enrollment takes over. */
    @Override
    public void onEnrollmentTokens(EnrollmentTokens tokens) {
        if (tokens != null) new CoreComponentProvider().createMdmUtils().launchAndroidEnrollment(this, tokens);
    }

    @Override
    public LeaseLaunchProgressDialog createLeaseDialog() {
        if (leaseProgressDialog == null) {
            leaseProgressDialog = new LeaseLaunchProgressDialog(this, getLayoutInflater());
        }
        return leaseProgressDialog;
    }

    @Override public void showLaunchWarning() { show(getString(R.string.browser_launch_warning)); }
    @Override public void showHostMismatch(String host, String gatewayUrl) { show(host + "\n" + gatewayUrl); }
    @Override public void updateSaasUrl(String resourceId, String url) { if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    @Override public void showTeamsInstallPrompt() { show(getString(R.string.teams_install)); }
    @Override public void launchTeams(String launchData, String transactionId, boolean installed) { show(launchData); }

    @Override
    public RetryDialog createRetryDialog() {
        if (retryDialog == null) {
            retryDialog = new RetryDialog(this, getLayoutInflater());
        }
        return retryDialog;
    }

    @Override
    public void onError(ErrorType e) {
        hideProgress();
        show(String.valueOf(e));
    }

    /** The store browser's menu, over the page: refresh (the page's own refresh round) and log off, as the presenter starts them itself. */
    @Override
    public boolean handleMenuItem(int itemId) {
        if (itemId == R.id.browser_refresh) {
            presenter.refreshPage();
            presenter.showMessage("");
        } else if (itemId == R.id.browser_logoff) {
            presenter.onLogoff("", JavaScriptService.LogoffReason.logoff);
        } else {
            return super.handleMenuItem(itemId);
        }
        return true;
    }

    // The page's menus: the screens that the store browser opens, its menu, and the app's error dialog with the page's title and text.
    @Override public void showSettings() { startActivity(new Intent(this, ReceiverModule.getPreferencesActivityClass()).putExtras(getIntent())); }
    @Override public void showAbout() { startActivity(new Intent(this, ReceiverModule.getAboutActivityClass())); }
    @Override public void showAccounts() { startActivity(new Intent(this, ReceiverModule.getStoreListActivityClass())); }
    @Override
    public void showStoreMenu() {
        runOnUiThread(() -> {
            PopupMenu menu = new PopupMenu(this, webView);
            menu.inflate(R.menu.store_browser_menu);
            menu.setOnMenuItemClickListener(item -> handleMenuItem(item.getItemId()));
            menu.show();
        });
    }
    @Override public void showErrorDialog(String title, String text) { runOnUiThread(() -> new ErrorDialog(this, getLayoutInflater()).showTitledMessage(title, text)); }

    // The page's web window: one at a time over the page, its URL its id; its own close (onWindowReady) removes it.
    @Override
    public void openWindow(String url, String callbackId) {
        runOnUiThread(() -> {
            getSupportFragmentManager().beginTransaction().replace(R.id.store_web_container, OpenWindowFragment.newInstance(url, null, false, false), url).commitNow();
            presenter.getJavaScriptService().notifyOpenWindow(url, callbackId);
        });
    }
    @Override public void answerWindowClosed(String windowId, String callbackId) { runOnUiThread(() -> presenter.getJavaScriptService().notifyWindowClosed(callbackId, window(windowId) == null)); }
    @Override public void closeWindow(String windowId) { runOnUiThread(() -> removeWindow(window(windowId))); }
    @Override public void focusWindow(String windowId) { runOnUiThread(() -> { if (window(windowId) != null) window(windowId).requireView().requestFocus(); }); }
    @Override public void onWindowClosed() { }
    @Override public void onWindowReady() { removeWindow(getSupportFragmentManager().findFragmentById(R.id.store_web_container)); }

    private Fragment window(String windowId) { return getSupportFragmentManager().findFragmentByTag(windowId); }
    private void removeWindow(Fragment window) { if (window != null) getSupportFragmentManager().beginTransaction().remove(window).commitNow(); }
}
