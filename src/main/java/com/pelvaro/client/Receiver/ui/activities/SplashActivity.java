package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.contracts.LoadingIndicator;
import com.pelvaro.client.Receiver.contracts.StoreDetailView;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The launcher: runs the start-up task of its presenter and routes to the welcome screen (no
 * store), the account list, or the store browser.
 */
public class SplashActivity extends BaseActivity implements StoreDetailView {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private LoadingIndicator presenter;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        status = findViewById(R.id.splash_status);
        presenter = ReceiverModule.createTaskPresenter(this, disposables);
        disposables.add(presenter.createSessionHandler(getApplicationContext())
                .subscribe(presenter::logout, error -> status.setText(String.valueOf(error.getMessage()))));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void open(Class<?> screen, Intent intent) {
        intent.setClass(this, screen);
        startActivity(intent);
        finish();
    }

    @Override
    public void selectStoreByUrl(String url) {
        open(ReceiverModule.getStoreBrowserActivityClass(), new Intent().putExtra("storeID", url));
    }

    @Override
    public void showStoreError(String message) {
        status.setText(getString(R.string.splash_store_error, message));
    }

    @Override
    public void openStore(IStoreRepository.StoreInput store) {
        open(ReceiverModule.getAddStoreActivityClass(), new Intent().putExtra("storeUrl", store.getUserInput()));
    }

    @Override
    public void refreshStores() {
        open(ReceiverModule.getWelcomeActivityClass(), new Intent());
    }

    @Override
    public void showEmptyStores() {
        open(ReceiverModule.getStoreListActivityClass(), new Intent());
    }

    @Override
    public void filterStores(String query) {
        open(ReceiverModule.getStoreListActivityClass(), new Intent().putExtra("storeUrl", query));
    }

    @Override
    public void onError(ErrorType e) {
        ReceiverHelper.PlatformHelper.showError(this, getLayoutInflater(), e);
    }
}
