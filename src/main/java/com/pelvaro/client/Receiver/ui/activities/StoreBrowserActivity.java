package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ResourceListView;
import com.pelvaro.client.Receiver.contracts.ResourceView;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's apps and desktops: list, search, favourites filter, launch on a tap, refresh, and
 * the way to settings and accounts.
 */
public class StoreBrowserActivity extends BaseActivity implements ResourceListView {
    private final List<Resource> resources = new ArrayList<>();
    private ResourceView presenter;
    private ArrayAdapter<String> adapter;
    private View progress;
    private TextView status;
    private IResourceFilter.FilterType filter = IResourceFilter.FilterType.ENABLED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_browser);
        progress = findViewById(R.id.browser_progress);
        status = findViewById(R.id.browser_status);
        ListView list = findViewById(R.id.browser_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> presenter.openResource(resources.get(position)));
        EditText search = findViewById(R.id.browser_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { presenter.search(s.toString()); }
        });
        findViewById(R.id.browser_refresh).setOnClickListener(v -> presenter.refreshStore());
        findViewById(R.id.browser_favourites).setOnClickListener(v -> {
            filter = filter == IResourceFilter.FilterType.FAVORITE ? IResourceFilter.FilterType.ENABLED : IResourceFilter.FilterType.FAVORITE;
            presenter.filterResources(false, filter);
        });
        findViewById(R.id.browser_settings).setOnClickListener(v -> startActivity(new Intent(this, ReceiverModule.getPreferencesActivityClass())));
        findViewById(R.id.browser_accounts).setOnClickListener(v -> startActivity(new Intent(this, ReceiverModule.getStoreListActivityClass())));
        presenter = ReceiverModule.createStoreBrowserPresenter(this, getIntent().getStringExtra("storeUrl"),
                CemUtils.newConfigurationService(getApplicationContext(), ServiceLocator.getWorkflow()));
        presenter.schedulePeriodicConfiguration(this);
        presenter.observeFavorites(IResourceFilter.FilterType.FAVORITE);
        presenter.filterResources(false, filter);
        presenter.refreshStore();
    }

    @Override
    public void onLoggedOff() {
        showResources(new ArrayList<>());
    }

    @Override
    public void showResources(List<Resource> resources) {
        if (resources == null) resources = new ArrayList<>();
        this.resources.clear();
        this.resources.addAll(resources);
        adapter.clear();
        for (Resource resource : resources) {
            adapter.add(resource.getTitle());
        }
        status.setText(resources.isEmpty() ? getString(R.string.browser_empty) : "");
    }

    @Override
    public void showActiveSessions(Resource resource) {
        if (resource == null) return;
        if (!resources.contains(resource)) {
            resources.add(resource);
            adapter.add(resource.getTitle());
        }
    }

    @Override
    public void showBusy() {
        setProgressVisible(true);
    }

    @Override
    public void hideBusy() {
        setProgressVisible(false);
    }

    @Override
    public void launchResource(Resource resource, Resource.ResourceType resourceType, long startTime) {
        status.setText(resource.getTitle());
        // The downloaded ICA text rides on the resource; the HDX launcher opens the session screen with it.
        ServiceLocator.getCertificateManager().launchFromResource(this, resource, getIntent().getStringExtra("storeUrl"), resourceType, startTime);
    }

    @Override
    public void openDocument(Resource resource) {
        status.setText(resource.getTitle());
    }

    @Override
    public void updateResource(Resource resource, boolean isFavorite) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setProgressVisible(boolean inProgress) {
        progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFavoriteUpdated(Resource resource, boolean added, boolean removed) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResourcesChanged() {
        presenter.filterResources(false, filter);
    }

    @Override
    public void openSaasAppUrl(String url) {
        if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
    }

    @Override
    public void showLaunchError(String transactionId, int errorCode) {
        status.setText(getString(R.string.browser_launch_error, errorCode, transactionId));
    }

    @Override
    public void showHeader(String storeName, IResourceFilter.FilterType type) {
        setTitle(storeName);
    }

    @Override
    public void onError2(ErrorType e) {
        setProgressVisible(false);
        status.setText(String.valueOf(e));
    }
}
