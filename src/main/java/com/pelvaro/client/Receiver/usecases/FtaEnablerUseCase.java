/*
 * Switches activity components derived from a store's cached document paths on or off through
 * PackageManager, then reports FTA_ENABLE_SUCCESS. executeUseCase first disables the components
 * for every cached path and refreshes the store's cached document count when the store is of the
 * storefront type. It re-enables them only when the request flag is false and the store is of that
 * type. setHandlersEnabled turns each path into a class name under the ui.activities package, so a
 * path only has an effect when a matching activity component exists.
 */
package com.pelvaro.client.Receiver.usecases;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import app.storeflow.ResponseWithError;
import app.storeflow.StoreWithFlag;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.ApplicationCache;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.List;

public class FtaEnablerUseCase extends UseCase<StoreWithFlag, ResponseWithError> {


    public void setHandlersEnabled(Store store, boolean enable) {
        String packageName = CitrixApplication.getApplication().getPackageName();
        PackageManager packageManager = CitrixApplication.getApplication().getApplicationContext().getPackageManager();

        List<String> SFDocpaths = ApplicationCache.getInstance().getDocumentPaths(store.getTitle());

        for (String path : SFDocpaths) {
            // Lower-cases the path and replaces every character other than letters, digits,
            // whitespace and '+' with '_'. For example, "Shared/Q1.docx" becomes "shared_q1_docx",
            // which is used as the simple class name under ui.activities.
            String componentName = path.toLowerCase().replaceAll("[^a-zA-Z0-9\\s+]", "_");
            ComponentName component = new ComponentName(packageName, "com.pelvaro.client.Receiver.ui.activities." + componentName);
            try {
                if (enable) {
                    // DONT_KILL_APP keeps the running process alive while the component state
                    // changes.
                    packageManager.setComponentEnabledSetting(component,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else {
                    packageManager.setComponentEnabledSetting(component,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
            } catch (IllegalArgumentException ex) {
                // The failure is logged and the loop moves on to the next path.
                AppLog.info("FTAEnabler", "Failed while Enable/Disable FTA com.pelvaro.client.Receiver.ui.activities." + componentName + ex.toString());
            }
        }
    }

    @Override
    protected void executeUseCase() {
        Store store = getRequest().getStore();
        boolean enabled = getRequest().isEnabled();

        // Disabling first resets every component for the store before the flag decides whether to
        // turn them back on.
        setHandlersEnabled(store, false);
        if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            ApplicationCache.getInstance().countDocumentsInStore(store.getTitle());
        }

        if (!enabled) {
            if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                ApplicationCache.getInstance().countDocuments(store);

                setHandlersEnabled(store, true);
            }
        }

        // Success is reported no matter how many components were actually toggled.
        ResponseWithError result = new ResponseWithError(ResponseType.FTA_ENABLE_SUCCESS, null);
        getUseCaseCallback().onSuccess(result);
    }

    @Override
    public String toString() {
        return FtaEnablerUseCase.class.getName();
    }
}
