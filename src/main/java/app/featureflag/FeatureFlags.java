package app.featureflag;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 * The app's feature-flag facade over FeatureFlagManager. A flag is named by a string resource
 * whose value is its key; a store is named by its title, or by its address or identifier. A
 * title is tied to the address recorded with it, and the answer is the flag's value for that
 * store, false where the store has none.
 */
public class FeatureFlags {

    private static final String PREFS_NAME = "FeatureFlagStores";
    private static final String TITLE_PREFIX = "title:";
    private static final String GLOBAL_STORE_GUID = "GlobalStoreGuid";
    private static final String LAST_STORE_ADDRESS = "LastStoreAddress";

    private static final FeatureFlags instance = new FeatureFlags();

    private Context context;
    private String pendingAddress;

    private FeatureFlags() {
    }

    public static FeatureFlags getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance.context = context.getApplicationContext();
        FeatureFlagManager.getInstance().initialize(instance.context);
    }

    /** Configures the flag source again for every store whose title is known. */
    public void refresh() {
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(TITLE_PREFIX)) {
                FeatureFlagManager.getInstance().configureForStore(context, prefs(context).getString(key, null), null);
            }
        }
    }

    public Boolean isFeatureEnabled(int flagKey, String store) {
        return FeatureFlagManager.getInstance().isFeatureEnabled(storeAddress(store), context.getString(flagKey), Boolean.FALSE);
    }

    public Boolean isEnabled(int flagKey, String store) {
        return isFeatureEnabled(flagKey, store);
    }

    /** For the global store. */
    public Boolean isEnabled(int flagKey) {
        return isFeatureEnabled(flagKey, null);
    }

    /** The in-app update flag, for the global store. */
    public Boolean isFeatureEnabled() {
        return isEnabled(R.string.in_app_update_feature_flag);
    }

    public boolean isMultiWindowEnabled() {
        return isEnabled(R.string.rfandroid_multi_window);
    }

    /** Records the address of a store being added; its title follows with updateStoreTitle. */
    public void saveStoreAddress(Context context, String address) {
        pendingAddress = address;
        FeatureFlagManager.getInstance().configureForStore(context, address, null);
    }

    public void updateStoreTitle(String title) {
        if (pendingAddress != null) {
            prefs(context).edit().putString(TITLE_PREFIX + title, pendingAddress).apply();
        }
    }

    /** As saveStoreAddress, for a store the user opens; it becomes the last store used. */
    public void recordStoreUsage(Context context, String address) {
        saveStoreAddress(context, address);
        prefs(context).edit().putString(LAST_STORE_ADDRESS, address).apply();
    }

    public void setLastStoreTitle(String title) {
        updateStoreTitle(title);
    }

    public void clearForStore(String title) {
        prefs(context).edit().remove(TITLE_PREFIX + title).apply();
    }

    public void setGlobalStoreGuid(Context context, String guid) {
        prefs(context).edit().putString(GLOBAL_STORE_GUID, guid).apply();
    }

    public void updateActiveStore(String store) {
        FeatureFlagManager.getInstance().configureForStore(context, storeAddress(store), null);
    }

    /** The flag source's id of the last store used, or null. */
    public static String getStoreId(Context context) {
        String address = prefs(context).getString(LAST_STORE_ADDRESS, null);
        return address == null ? null : FeatureFlagManager.encodeStoreId(address);
    }

    /** Changes whenever the stored flag values change, so caches built on them are refreshed. */
    public static String getCacheKeyPart(Context context) {
        return Integer.toHexString(FeatureFlagPrefs.getPreferences(context).getAll().hashCode());
    }

    private String storeAddress(String store) {
        if (store == null) {
            return prefs(context).getString(GLOBAL_STORE_GUID, context.getString(R.string.globalstoreguid));
        }
        return prefs(context).getString(TITLE_PREFIX + store, store);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
