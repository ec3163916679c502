package com.pelvaro.client.Receiver.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.contracts.ConfigView;
import com.pelvaro.client.Receiver.contracts.ConfigurationHandler;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.mdm.AmHttpExecutor;
import com.pelvaro.client.Receiver.mdm.MdmLogger;
import com.pelvaro.client.Receiver.mdm.SSOHelper;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.Receiver.util.autoconfig.DiscoverySignInData;
import com.pelvaro.mdm.api.MdmSdkFactory;
import com.pelvaro.mdm.api.models.ManagedAppConfiguration;
import com.pelvaro.sdk.appcore.api.MamSdk;

import app.injection.CoreComponentProvider;

/**
 * First screen without accounts: the user adds an account by store URL or by work e-mail (the
 * e-mail goes to discovery, a URL straight to the store).
 */
public class WelcomeActivity extends BaseActivity implements ConfigView {
    protected ConfigurationHandler presenter;
    protected EditText address;
    private View progress;
    private TextView status;
    private MamSdk mamSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        address = findViewById(R.id.welcome_address);
        progress = findViewById(R.id.welcome_progress);
        status = findViewById(R.id.welcome_status);
        findViewById(R.id.welcome_add).setOnClickListener(v -> addAccount(address.getText().toString().trim()));
        presenter = ReceiverModule.createWelcomePresenter(this, CemUtils.newConfigurationService(getApplicationContext(), ServiceLocator.getWorkflow()));
    }

    /**
     * An input with '@' and no scheme is a work e-mail for discovery; anything else is a store
     * address.
     */
    protected void addAccount(String input) {
        if (input.isEmpty()) {
            status.setText(R.string.welcome_enter_address);
        } else if (input.contains("@") && !input.contains("://")) {
            presenter.startAutoConfig(this, input);
        } else {
            presenter.updateConfig(input, null, false);
        }
    }

    @Override
    public void showDiscoveryResult(DiscoverySignInData signInData) {
        presenter.updateConfig(signInData.getUri(), signInData.getUserName(), false);
    }

    @Override
    public void setMamSdk(MamSdk mamSdk) {
        this.mamSdk = mamSdk;
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMessageStatus(boolean success, String message) {
        // The added store opens as the account list opens a store (StoreListActivity.showStatus);
        // the message is the store's id, which is not for the user.
        status.setText("");
        Class<?> screen = success ? ReceiverModule.getStoreWebActivityClass() : ReceiverModule.getStoreBrowserActivityClass();
        startActivity(new android.content.Intent(this, screen).putExtra("storeID", message));
        startMamSdk(message);
    }

    /**
     * A StoreFront store that names its device-management server (XenMobileServiceHost) has the
     * presenter set up the managed-app SDK through the MDM SDK over that server, where the app is
     * not managed otherwise and SSO is on; the presenter hands the SDK back through setMamSdk.
     */
    private void startMamSdk(String storeId) {
        IStoreRepository.StoreInput input = DependencyFactory.createStoreRepository().getStoreInput(storeId);
        Store store = input == null ? null : input.getStore();
        if (store instanceof StoreFrontStore && store.getStoreName() != null && !presenter.isManaged() && presenter.isSsoEnabled()) {
            presenter.applySsoHelper(storeId, new SSOHelper(new MdmSdkFactory().createMdmSdk(getApplicationContext(),
                    AndroidUtil.toUrl(store.getStoreName()), new AmHttpExecutor(store), MdmLogger.INSTANCE)));
        }
    }

    @Override
    public ManagedAppConfiguration getManagedConfig() {
        return new CoreComponentProvider().createMdmUtils().getMdmManagedAppConfigurations();
    }

    @Override
    public void showConfigError() {
        status.setText(R.string.welcome_config_error);
    }

    @Override
    public void onError(ErrorType e) {
        onLoadingChanged(false);
        ReceiverHelper.PlatformHelper.showError(this, getLayoutInflater(), e);
    }
}
