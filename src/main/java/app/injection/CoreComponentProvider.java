package app.injection;

import android.content.Context;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Scheduler;
import app.database.DatabaseUpgrader;
import app.featureflag.FeatureFlags;
import app.policy.PolicyClient;
import app.storeswitch.StoreSwitchHandler;
import io.reactivex.schedulers.Schedulers;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.mdm.MdmLogger;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.PrimaryTokenDataSource;
import com.pelvaro.client.Receiver.repository.storage.StoreCache;
import com.pelvaro.client.Receiver.repository.storage.TokenDataSource;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.ArcDeviceChecker;
import com.pelvaro.client.Receiver.util.RepositoryAccessor;
import com.pelvaro.client.Receiver.util.SecurePrefs;
import com.pelvaro.client.Receiver.util.StoreShortcutHelper;
import com.pelvaro.mdm.api.MdmSdkFactory;
import com.pelvaro.mdm.api.MdmUtils;

/**
 * Accessors here mostly forward to singletons or build new objects per call;
 * createTokenDataSource, createDatabaseUpgrader, createMdmUtils and createStoreShortcutHelper
 * return a new instance every time.
 */
public class CoreComponentProvider {

    public TokenDataSource createTokenDataSource() {
        return new PrimaryTokenDataSource();
    }

    public SecurePrefs getPreferencesHelper() {
        return SecurePrefs.getInstance();
    }

    public Scheduler getBackgroundExecutor() {
        return Schedulers.io();
    }

    public DatabaseUpgrader createDatabaseUpgrader() {
        return new DatabaseUpgrader();
    }

    public int getMdmSetupState() {
        return AndroidUtil.getMdmSetupState();
    }

    public FeatureFlags getFeatureFlags() {
        return FeatureFlags.getInstance();
    }

    public MdmUtils createMdmUtils() {
        return new MdmSdkFactory().createMdmUtils(CitrixApplication.getApplication(), MdmLogger.INSTANCE);
    }

    public Scheduler getMainExecutor() {
        return AndroidSchedulers.mainThread();
    }

    public StoreCache getStoreCache() {
        return DependencyFactory.createStorage();
    }

    public PolicyClient getPolicyClient() {
        return PolicyClient.getInstance(CitrixApplication.getApplication());
    }

    public IStoreRepository getStoreRepository() {
        return DependencyFactory.createStoreRepository();
    }

    public StoreShortcutHelper createStoreShortcutHelper() {
        return new StoreShortcutHelper(new RepositoryAccessor(), CitrixApplication.getApplication());
    }

    public String getResourceString(int i) {
        return CitrixApplication.getApplication().getString(i);
    }

    public boolean isArcDevice() {
        return ArcDeviceChecker.isArcDevice(CitrixApplication.getApplication());
    }

    /**
     * Outside the EU region the global store GUID is reset to the value packaged in resources;
     * inside the EU region this call changes nothing.
     */
    public void resetGlobalStoreGuid() {
        Context context = CitrixApplication.getApplication().getContext();
        if (!AndroidUtil.isEuropeanUnionRegion()) {
            FeatureFlags.getInstance().setGlobalStoreGuid(context, context.getString(R.string.globalstoreguid));
        }
    }

    /**
     * Order matters: the GUID is stored first, the EU-only switch handler runs against that new
     * GUID, and the active store is updated last.
     */
    public void switchGlobalStore(String storeIdentifier) {
        Context context = CitrixApplication.getApplication().getContext();
        getFeatureFlags().setGlobalStoreGuid(context, storeIdentifier);
        if (AndroidUtil.isEuropeanUnionRegion()) {
            StoreSwitchHandler.INSTANCE.onStoreSwitched(context);
        }
        getFeatureFlags().updateActiveStore(storeIdentifier);
    }
}
