package com.pelvaro.sdk.config.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

/**
 * Provides access to persisted app configuration.
 */
public class ConfigAPI {

    /**
     * Lazily created by getInstance and replaceable through setInstance, so the two share one lock
     * to keep a reader from seeing a half-swapped instance.
     */
    private static ConfigAPI instance = null;

    private ConfigAPI() {
        // prevent direct creation
    }

    public static synchronized ConfigAPI getInstance() {
        if (instance == null) {
            instance = new ConfigAPI();
        }

        return instance;
    }

    /**
     * Lets a subclass substitute the shared instance; passing null makes the next getInstance
     * build a fresh ConfigAPI.
     */
    protected static synchronized void setInstance(ConfigAPI inst) {
        instance = inst;
    }

    /**
     * Gets the app state.
     *
     * @param context The context.
     * @return AppState
     */
    public AppState getAppState(Context context) {
        // Reads and writes share the "AppState" key and MODE_PRIVATE; changing either on one side
        // only makes stored state unreadable.
        return SecureStorageAPI.getInstance().<AppState>getJsonObject(context, AppState.CREATOR, "AppState", Context.MODE_PRIVATE);
    }

    /**
     * Gets the stored policies.
     *
     * @param context The context.
     * @return Policies
     */
    public Policies getPolicies(Context context) {
        // Uses the same "Policies" key as putPolicies; both must change together.
        return SecureStorageAPI.getInstance().<Policies>getJsonObject(context, Policies.CREATOR, "Policies", Context.MODE_PRIVATE);
    }

    /**
     * Stores the app state.
     *
     * @param context The context.
     * @param appState The state to store.
     * @return true if store was successful, otherwise false.
     */
    public boolean putAppState(Context context, AppState appState) {
        return SecureStorageAPI.getInstance().putJsonObject(context, "AppState", appState, Context.MODE_PRIVATE);
    }

    /**
     * Stores the policies.
     *
     * @param context The context.
     * @param policies The policies to store.
     * @return true if store was successful, otherwise false.
     */
    public boolean putPolicies(Context context, Policies policies) {
        return SecureStorageAPI.getInstance().putJsonObject(context, "Policies", policies, Context.MODE_PRIVATE);
    }

}
