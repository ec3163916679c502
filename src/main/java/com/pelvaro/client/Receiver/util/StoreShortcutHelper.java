/*
 * Cleans up a store's client-side state. removePinnedShortcuts removes launcher shortcuts on ARC
 * devices and runs a session-loader use case for StoreFrontStore-type stores. logOff resets
 * authentication, cookies and certificate selection, and removeStoreById drops the store from the
 * stored list. Shortcut removal reads per-store lists of URIs, store ids and pin ids from the
 * shortcut storage. It then either broadcasts uninstall intents or disables shortcuts through
 * ShortcutManager, depending on the accessor's API-level flag.
 */
package com.pelvaro.client.Receiver.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.AuthManProvider;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository.StoreInput;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.ui.activities.ShortcutAppsLaunchActivity;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.cookie.HttpClientFactory;

import java.util.List;

public class StoreShortcutHelper{

    RepositoryAccessor accessor;
    /**
     * Used only to get the ShortcutManager service; removeShortcut uses the application context
     * instead.
     */
    private final Context context;

    public StoreShortcutHelper(RepositoryAccessor repositoryAccessor, Context context)
    {
        this.accessor = repositoryAccessor;
        this.context =context;
    }

    private Intent wrapUninstallIntent(Context context, Intent launchIntent)
    {
        Intent intent =new Intent();
        // The launcher removes the shortcut whose intent equals this embedded launch intent, so
        // the extras built in buildShortcutIntent decide which shortcut goes.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra("duplicate", false);
        return intent;
    }

    private Intent buildShortcutIntent(Context context, String uriStrId, String uriStr, String storeId, StoreInput store, String pinResourceId)
    {
        Intent launchIntent=new Intent(context, ShortcutAppsLaunchActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.putExtra("STORE_SHORTCUT_ID", uriStrId);
        // A shortcut intent carries either the resource URI or, when there is none, the
        // store-content id, but never both.
        if(uriStr!=null){
            launchIntent.putExtra("RESOURCE_URI_DETAIL", uriStr);
        } else {
            launchIntent.putExtra("RESOURCE_CONTENT_DETAIL", storeId);
        }
        // The pin id extra is added only for PNA-type stores, so intents for other store types are
        // built without it.
        if(store.getStore().getStoreType() == Store.StoreType.CITRIX_PNA) {
            launchIntent.putExtra("PIN_RESOURCE_ID", pinResourceId);
        }
        return launchIntent;
    }

    public static StoreFrontStore findFtaStore(IStoreRepository storeRepo) {
        StoreFrontStore ftaStore = null;
        List<StoreInput> storeWrappers = storeRepo.getAllStoreInputs();
        // Returns the first aggregated StoreFrontStore in repository order, or null when the list
        // is null, empty or has no such store.
        if(storeWrappers != null && !storeWrappers.isEmpty()) {
            for (StoreInput store : storeWrappers) {
                Store storeActual = store.getStore();
                if (storeActual instanceof StoreFrontStore && storeActual.isAggregated()) {
                    if(ftaStore == null)
                        ftaStore = (StoreFrontStore)storeActual;
                    break;
                }
            }
        }
        return ftaStore;
    }

    private void removeShortcut(String uriStrId,String uriStr,String storeId, String pinResourceId)
    {
        Context context= CitrixApplication.getApplication();
        /* Find StoreWrapper for the store id */
        StoreInput store = accessor.getStoreRepository().getStoreInput(uriStrId);
        if(store==null)
        {
            AppLog.info("StoreUtil", "Can not remove app shortcut. Unable to locate StoreWrapper for storeID:"+uriStrId);
            return;
        }

        Intent launchIntent=buildShortcutIntent(context, uriStrId, uriStr, storeId, store, pinResourceId);
        /* Wrap the uninstallable shortcut intent with command to remove the shortcut.*/
        Intent uninstallIntent=wrapUninstallIntent(context,launchIntent);
        context.sendBroadcast(uninstallIntent);
    }

    private void disableMimeTypes(Store storage) {
        // Nothing from the use case comes back to this method; its response is routed to an
        // UnhandledResponseCallback.
        UseCaseHandler.getInstance().execute(DependencyFactory.createSessionLoader(),
                DependencyFactory.createStoreRequest(storage, true), new ResponseDispatcher<>(
                        new UnhandledResponseCallback()));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void removeStoreShortcuts(StoreInput store)
    {
        // i walks allPinedResources across both loops. Pin ids must follow the order of the
        // non-null URIs first and then the non-null store ids, and the list must hold at least
        // that many entries.
        int i = 0;
        String storeName = store.getStore().getTitle();
        List<String> allPinedResources = accessor.getShortcutStorage().getMimeTypes(storeName);
        List<String> allUris = accessor.getShortcutStorage().getUris(storeName);
        List<String> allStoreContents = accessor.getShortcutStorage().getStoreIds(storeName);

        // Below API 26, each shortcut is removed by a launcher broadcast. From API 26 on,
        // ShortcutManager disables the pinned ids instead, and @TargetApi(O) covers that branch.
        if(!accessor.isTabletDevice())
        {
            if(allUris!=null)
            {
                for (String uri : allUris) {

                    if(uri!=null) {
                        removeShortcut(storeName, uri, null, allPinedResources.get(i));
                        i++;
                    }
                }
            }
            if(allStoreContents!=null)
            {
                for (String storeid : allStoreContents) {
                    if(storeid!=null) {
                        removeShortcut(storeName, null, storeid, allPinedResources.get(i));
                        i++;
                    }
                }
            }
        }
        else
        {
            ShortcutManager shortcutMan = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if(allPinedResources!=null) {
                // disableShortcuts greys out the pinned shortcuts with these ids instead of
                // deleting them, and a null list leaves them untouched.
                shortcutMan.disableShortcuts(allPinedResources);
            }
        }
    }

    public void clearWebData() {
        accessor.clearStoreWebData();
    }

    public void logOff(StoreInput storeInput) {
        AuthManProvider.getInstance().resetAuthSession();
        ReceiverHelper.PlatformHelper.clearSessionCookies();
        HttpClientFactory.clearClientCertificateSelector();
        IStoreRepository storeRepo = accessor.getStoreRepository();
        AppLog.debug("StoreUtil","trying log off for:"+storeInput.getUserInput());
        // The returned status is not used here.
        storeRepo.getStoreStatus(storeInput.getUserInput(),storeInput.getStore());

        if (storeInput.getStore().isAggregated()) {
            XMAdapter xmAdapter = accessor.getXMAdapter();
            xmAdapter.initXmhl();
            MDMHelper.clearCache();
        }
    }

    public void removePinnedShortcuts(StoreInput store) {
        // The two checks are independent, so an ARC device with a StoreFront-type store gets both
        // shortcut removal and the session-loader call.
        if(accessor.isArcDevice()) {
            AppLog.info("StoreUtil", "PinToPhone removePinnedShortcuts triggered ");
            removeStoreShortcuts(store);
            // This must run after removeStoreShortcuts, because that method reads the URIs that
            // are reset here.
            accessor.getShortcutStorage().updateUri(store.getStore().getTitle(), null);
        }
        if(store.getStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            AppLog.info("StoreUtil", "FTA - disable mimetypes and remove mimetypes for Database table associated with this store " + store.getStore().getTitle());
            disableMimeTypes(store.getStore());
        }
    }

    public void removeStoreById(String uriStrId) {
        List<StoreInput> storeArr=accessor.getStorageSettings().getItems();
        if(storeArr==null) {
            return;
        }
        boolean isStoreFound = false;
        int i;
        // The match is case-insensitive on getUserInput and stops at the first hit, so at most one
        // entry is removed; with no match, the list is left untouched.
        for(i=0; i<storeArr.size(); i++) {
            if( storeArr.get(i).getUserInput().equalsIgnoreCase(uriStrId) ) {
                isStoreFound = true;
                break;
            }
        }

        if(isStoreFound) {
            // i still holds the matched index, because break skips the loop's increment.
            storeArr.remove(i);
        }
    }

}
