package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.contracts.StoreSelectionActions;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage accounts: lists the stores, opens one on a tap, and adds another through AddStoreActivity.
 */
public class StoreListActivity extends BaseActivity implements StoreListView {
    private final List<IStoreRepository.StoreInput> stores = new ArrayList<>();
    private StoreSelectionActions presenter;
    private ArrayAdapter<String> adapter;
    private IStoreRepository.StoreInput selected;
    private View progress;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_list);
        progress = findViewById(R.id.store_list_progress);
        status = findViewById(R.id.store_list_status);
        ListView list = findViewById(R.id.store_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            selected = stores.get(position);
            loginToStore(selected, presenter, getSmartCardReader());
        });
        findViewById(R.id.store_list_add).setOnClickListener(v ->
                startActivity(new Intent(this, ReceiverModule.getAddStoreActivityClass())));
        presenter = ReceiverModule.createStorePresenter(this);
        presenter.setAutoLaunch(false);
    }

    @Override
    public void showStoreDetails(IStoreRepository.StoreInput store) {
        status.setText(store.getUserInput());
    }

    @Override
    public IStoreRepository.StoreInput getSelectedStore() {
        return selected;
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The chosen store is loaded: a store with a web interface opens in the store's web screen,
     * any other in the store browser.
     */
    @Override
    public void showStatus(boolean isNative, String storeIdentifier) {
        Class<?> screen = isNative ? ReceiverModule.getStoreWebActivityClass() : ReceiverModule.getStoreBrowserActivityClass();
        startActivity(new Intent(this, screen).putExtra("storeID", storeIdentifier));
    }

    @Override
    public void showStores(List<IStoreRepository.StoreInput> stores) {
        this.stores.clear();
        this.stores.addAll(stores);
        adapter.clear();
        for (IStoreRepository.StoreInput store : stores) {
            adapter.add(store.getUserInput());
        }
        status.setText(stores.isEmpty() ? getString(R.string.store_list_empty) : "");
    }

    @Override
    public void onError2(ErrorType e) {
        onLoadingChanged(false);
        ReceiverHelper.PlatformHelper.showError(this, getLayoutInflater(), e);
    }
}
