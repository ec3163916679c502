package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.DownloadView;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.stores.Resource;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Target of the home-screen shortcuts that StoreShortcutHelper pins. A shortcut with the resource's
 * launch URI launches it through the pinned-apps presenter (store STORE_SHORTCUT_ID, launch URI,
 * and for a PNA store its resource id as PIN_RESOURCE_ID); one without opens its store.
 */
public class ShortcutAppsLaunchActivity extends BaseActivity implements DownloadView {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra("RESOURCE_URI_DETAIL");
        if (uri != null) {
            setContentView(R.layout.activity_splash);
            status = findViewById(R.id.splash_status);
            ReceiverModule.createNetworkFailurePresenter(this, disposables).onAuthResult(
                    getIntent().getStringExtra("STORE_SHORTCUT_ID"), uri, getIntent().getStringExtra("PIN_RESOURCE_ID"));
            return;
        }
        startActivity(new Intent(this, ReceiverModule.getStoreBrowserActivityClass())
                .putExtra("storeID", getIntent().getStringExtra("RESOURCE_CONTENT_DETAIL"))
                .putExtra("PIN_RESOURCE_ID", getIntent().getStringExtra("PIN_RESOURCE_ID")));
        finish();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /** The ICA text of the launch: the session opens as from the store's screen. */
    @Override
    public void showDownloadProgress(String icaFile, String storeId, Resource.ResourceType resourceType, long startTime) {
        ServiceLocator.getCertificateManager().launchResource(this, icaFile, storeId, resourceType, startTime);
        finish();
    }

    @Override
    public void showError(ErrorType errorType) {
        onError(errorType);
    }

    @Override
    public void onError(ErrorType e) {
        status.setText(String.valueOf(e));
    }

    /** Only for a failed authentication (onAuthError), which this screen does not report. */
    @Override
    public void showRetry() {
        startActivity(new Intent(this, ReceiverModule.getNetworkFailureActivityClass()));
        finish();
    }

    @Override
    public void showInstallPrompt() {
        startActivity(new Intent(this, ReceiverModule.getAddStoreActivityClass()));
        finish();
    }

    @Override
    public void hideDownload() {
    }
}
