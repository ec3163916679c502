package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.contracts.ResourceListView;
import com.pelvaro.client.Receiver.contracts.ResourceView;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.ResourceViewHolder;
import com.pelvaro.client.Receiver.ui.dialogs.ResourceDetailHandler;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.pasdk.beacon.WorkspaceHubManager;
import com.pelvaro.client.pasdk.beacon.WorkspaceHubView;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

import app.storeflow.ResourceHolder;
import app.storeflow.ResourceResponse;
import app.storeflow.ViewContext;
import ui.adapters.ResourceListAdapter;

/**
 * The store's apps and desktops with their icons: list, search, favourites filter and marks, launch
 * on a tap, refresh and log off from the menu, and the way to settings and accounts.
 */
public class StoreBrowserActivity extends BaseActivity implements ResourceListView, ResourceViewHolder.ResourceClickListener,
        ModelListener<ResourceResponse>, WorkspaceHubView.HubStateListener {
    private final List<Resource> resources = new ArrayList<>();
    private ResourceView presenter;
    private ResourceListAdapter adapter;
    private View progress;
    private TextView status;
    private IResourceFilter.FilterType filter = IResourceFilter.FilterType.ENABLED;
    /** The workspace hub (beacons and QR code) when enabled in settings; hubResource is the resource whose ICA file goes to it. */
    private WorkspaceHubView hub;
    private String hubResource;
    private String storeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_browser);
        progress = findViewById(R.id.browser_progress);
        status = findViewById(R.id.browser_status);
        RecyclerView list = findViewById(R.id.browser_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ResourceListAdapter(this, this);
        list.setAdapter(adapter);
        EditText search = findViewById(R.id.browser_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { presenter.search(s.toString()); }
        });
        findViewById(R.id.browser_favourites).setOnClickListener(v -> {
            filter = filter == IResourceFilter.FilterType.FAVORITE ? IResourceFilter.FilterType.ENABLED : IResourceFilter.FilterType.FAVORITE;
            presenter.filterResources(false, filter);
        });
        findViewById(R.id.browser_settings).setOnClickListener(v -> startActivity(new Intent(this, ReceiverModule.getPreferencesActivityClass()).putExtras(getIntent())));
        findViewById(R.id.browser_accounts).setOnClickListener(v -> startActivity(new Intent(this, ReceiverModule.getStoreListActivityClass())));
        presenter = ReceiverModule.createStoreBrowserPresenter(this, getIntent().getStringExtra("storeID"),
                CemUtils.newConfigurationService(getApplicationContext(), ServiceLocator.getWorkflow()));
        presenter.schedulePeriodicConfiguration(this);
        presenter.observeFavorites(IResourceFilter.FilterType.FAVORITE);
        presenter.filterResources(false, filter);
        presenter.refreshStore();
        hub = WorkspaceHubManager.getOrCreateHub(this);
        if (hub != null) hub.setCallback(this);
    }

    /** The hub asks for a resource's ICA file; it comes back through launchResource or an error. */
    @Override
    public void onResult(boolean success, String dfaName) {
        for (Resource resource : resources) {
            if (resource.getTitle().equals(dfaName)) {
                hubResource = dfaName;
                presenter.openResource(resource);
                return;
            }
        }
        hub.setTitle2("no resource " + dfaName);
    }

    @Override
    public Pair<String, List<String>> getDeviceInfo() {
        List<String> titles = new ArrayList<>();
        for (Resource resource : resources) titles.add(resource.getTitle());
        return new Pair<>(storeName == null ? "No_Store" : storeName, titles);
    }

    private boolean hubLaunchFailed(String reason) {
        if (hubResource == null) return false;
        hubResource = null;
        hub.setTitle2(reason);
        return true;
    }

    /** The QR code scanned by the hub's ScannerActivity (request code 6002). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (hub != null && requestCode == 6002) hub.setMessage(IntentIntegrator.parseActivityResult(resultCode, data).getContents());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return (hub != null && hub.onTouchEvent(event)) || super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        if (hub != null) hub.disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_browser_menu, menu);
        return true;
    }

    @Override
    public boolean handleMenuItem(int itemId) {
        if (itemId == R.id.browser_refresh) {
            presenter.refreshStore();
        } else if (itemId == R.id.browser_logoff) {
            presenter.logOffAll(this);
        } else {
            return super.handleMenuItem(itemId);
        }
        return true;
    }

    @Override
    public void onResourceClick(Resource resource) {
        presenter.openResource(resource);
    }

    @Override
    public void onInfoClick(Resource resource) {
        new ResourceDetailHandler(new ViewContext<>(this, getLayoutInflater(), new ResourceHolder(resource), this));
    }

    /** The detail dialog's open and favourite buttons. */
    @Override
    public void onModelChanged(ResourceResponse response) {
        if (response.getResponseType() == Resource.ResourceResponseType.LAUNCH) {
            presenter.openResource(response.getResource());
        } else if (response.getResponseType() == Resource.ResourceResponseType.ADD_FAVOURITE
                || response.getResponseType() == Resource.ResourceResponseType.REMOVE_FAVOURITE) {
            onFavoriteClick(response.getResource());
        }
    }

    @Override
    public boolean onFavoriteClick(Resource resource) {
        presenter.updateFavorite(resource, !resource.isPinned(), resource.isPinned());
        return true;
    }

    @Override
    public void onLoggedOff() {
        showResources(new ArrayList<>());
    }

    @Override
    public void showResources(List<Resource> resources) {
        // null: the search was cleared, so the list that the current filter shows comes back.
        if (resources == null) { presenter.filterResources(false, filter); return; }
        this.resources.clear();
        this.resources.addAll(resources);
        adapter.setResources(this.resources);
        status.setText(resources.isEmpty() ? getString(R.string.browser_empty) : "");
        presenter.loadImages(filter);
    }

    @Override
    public void showActiveSessions(Resource resource) {
        if (resource == null) return;
        if (!resources.contains(resource)) {
            resources.add(resource);
            adapter.setResources(resources);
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
        if (hubResource != null && hubResource.equals(resource.getTitle())) {
            hubResource = null;
            hub.showStatus(resource.getTypeName());
            return;
        }
        // The downloaded ICA text rides on the resource; the HDX launcher opens the session screen with it.
        ServiceLocator.getCertificateManager().launchFromResource(this, resource, getIntent().getStringExtra("storeID"), resourceType, startTime);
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
        hubLaunchFailed(String.valueOf(errorCode));
        status.setText(getString(R.string.browser_launch_error, errorCode, transactionId));
    }

    @Override
    public void showHeader(String storeName, IResourceFilter.FilterType type) {
        setTitle(storeName);
        this.storeName = storeName;
    }

    @Override
    public void onError(ErrorType e) {
        setProgressVisible(false);
        if (hubLaunchFailed(String.valueOf(e))) return;
        status.setText(String.valueOf(e));
    }
}
