package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.contracts.ResourceListState;
import com.pelvaro.client.Receiver.contracts.StoreEditView;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.contracts.StoreSelectionActions;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.StoreViewHolder;

import ui.adapters.StoreListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Manage accounts: lists the stores (StoreListAdapter), opens one on a tap, edits or removes one
 * with its row's controls, and adds another through AddStoreActivity.
 */
public class StoreListActivity extends BaseActivity implements StoreListView {
    private final List<IStoreRepository.StoreInput> stores = new ArrayList<>();
    private StoreSelectionActions presenter;
    private StoreListAdapter adapter;
    private IStoreRepository.StoreInput selected;
    private View progress;
    private TextView status;
    private ResourceListState storeEdit;

    /** The store edit panel's view: a removed store leaves the list, which goes back to its top. */
    private final StoreEditView storeEditView = new StoreEditView() {
        @Override
        public void showLoadingState() {
            presenter.setAutoLaunch(false);
        }

        @Override
        public void scrollToTop() {
            presenter.setAutoLaunch(false);
            ((RecyclerView) findViewById(R.id.store_list)).scrollToPosition(0);
        }

        @Override
        public void onError(ErrorType e) {
            StoreListActivity.this.onError(e);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_list);
        progress = findViewById(R.id.store_list_progress);
        status = findViewById(R.id.store_list_status);
        RecyclerView list = findViewById(R.id.store_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StoreListAdapter(this, store -> loginToStore(selected = store, presenter, getSmartCardReader()),
                store -> presenter.deselectStore(store), (store, color, letter, title) -> editStore(store, stores.indexOf(store)));
        list.setAdapter(adapter);
        storeEdit = ReceiverModule.createStoreListPresenter(storeEditView);
        findViewById(R.id.store_list_add).setOnClickListener(v ->
                startActivity(new Intent(this, ReceiverModule.getAddStoreActivityClass())));
        presenter = ReceiverModule.createStorePresenter(this);
        presenter.setAutoLaunch(false);
    }

    /**
     * The store's edit panel: its gateway and that gateway's sign-in type, its secure flag, and its
     * removal, each handed to the store edit presenter, which saves it.
     */
    private void editStore(IStoreRepository.StoreInput store, int position) {
        StoreViewHolder.setContext(this);
        storeEdit.addStore(store, position, StoreViewHolder.getStoreLetter(store), StoreViewHolder.getStoreTitle(store));
        View panel = getLayoutInflater().inflate(R.layout.store_edit, null);
        ((TextView) panel.findViewById(R.id.store_edit_url)).setText(storeEdit.getSubtitle());
        Spinner gateways = panel.findViewById(R.id.store_edit_gateway);
        gateways.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, storeEdit.getTags()));
        gateways.setSelection(storeEdit.getTotalCount());
        gateways.setEnabled(storeEdit.hasMore());
        gateways.setOnItemSelectedListener(onChoice(storeEdit.getTotalCount(), storeEdit::setPosition));
        Spinner authTypes = panel.findViewById(R.id.store_edit_auth);
        // The sign-in types are listed before the gateway's own is asked for.
        authTypes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, storeEdit.getAllTags()));
        authTypes.setSelection(storeEdit.getPageCount());
        authTypes.setEnabled(storeEdit.isEnabled());
        authTypes.setOnItemSelectedListener(onChoice(storeEdit.getPageCount(), storeEdit::setPageIndex));
        CheckBox secure = panel.findViewById(R.id.store_edit_secure);
        secure.setChecked(storeEdit.isPinned());
        secure.setOnCheckedChangeListener((box, checked) -> storeEdit.setLoading(checked));
        new AlertDialog.Builder(this).setTitle(storeEdit.getTitle()).setView(panel)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.store_edit_remove, (dialog, which) -> storeEdit.removeStore(store))
                .show();
    }

    /** Hands the user's choice to the presenter; a spinner also reports the entry it starts on. */
    private static AdapterView.OnItemSelectedListener onChoice(int shown, IntConsumer choose) {
        int[] current = {shown};
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != current[0]) {
                    current[0] = position;
                    choose.accept(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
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
        adapter.setStores(this.stores);
        status.setText(stores.isEmpty() ? getString(R.string.store_list_empty) : "");
    }

    @Override
    public void onError(ErrorType e) {
        onLoadingChanged(false);
        ReceiverHelper.PlatformHelper.showError(this, getLayoutInflater(), e);
    }
}
