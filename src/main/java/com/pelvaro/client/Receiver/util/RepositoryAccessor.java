/*
 * Puts storage, repositories and device checks behind instance methods, so callers such as
 * StoreShortcutHelper reach all of them through one object. Four methods hand back a factory
 * product or a singleton. clearStoreWebData wipes the StoreWebData preferences file.
 */
package com.pelvaro.client.Receiver.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreCache;
import com.pelvaro.client.Receiver.repository.storage.StoreDataSourceImpl;
import com.pelvaro.client.Receiver.repository.storage.UriStorage;
import com.pelvaro.common.uihdx.constants.Constants;

public class RepositoryAccessor
{

    public void clearStoreWebData()
    {
        SharedPreferences prefsStoreWebData=CitrixApplication.getAppContext().getSharedPreferences("StoreWebData", Context.MODE_PRIVATE);
        if(prefsStoreWebData!=null)
        {
            SharedPreferences.Editor storeWebDataEditor=prefsStoreWebData.edit();
            if(storeWebDataEditor!=null)
            {
                storeWebDataEditor.clear();
                // apply writes to disk asynchronously, but the in-memory preferences are already
                // empty when it returns.
                storeWebDataEditor.apply();
            }
        }
    }

    public StoreCache getStorageSettings() {
        return DependencyFactory.createStorage();
    }
    
    public UriStorage getShortcutStorage() {
        return StoreDataSourceImpl.getInstance();
    }


    public IStoreRepository getStoreRepository() {
        return DependencyFactory.createStoreRepository();
    }

    public XMAdapter getXMAdapter() {
        return XMAdapter.getInstance();
    }

    public boolean isTabletDevice() {
        // Returns the API-26-or-later flag, not a screen-size check, and StoreShortcutHelper uses
        // it to choose the ShortcutManager path.
        return Constants.IS_API_26_OR_LATER;
    }

    public boolean isArcDevice() {
        // The checker queries the package manager again on every call.
        return ArcDeviceChecker.isArcDevice(CitrixApplication.getApplication());
    }
}
