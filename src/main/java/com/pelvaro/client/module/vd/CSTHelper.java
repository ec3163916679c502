package com.pelvaro.client.module.vd;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.hdx.client.AlertDialogHelper;
import com.pelvaro.hdx.client.AndroidPermissionHelper;
import com.pelvaro.hdx.client.session.SessionConfig;

import callback.UpdateVDCallback;
import callback.UpdateDBCallback;

/**
 * Client selective trust for one device resource of a session (microphone, camera, location,
 * client drives): the access value the user chose for the launching store is read from the
 * store's saved settings and handed to the virtual driver; with no saved choice the resource's
 * dialog asks, and the answer is saved for the store. Subclasses name the resource's column,
 * default, feature flag and dialog.
 */
public abstract class CSTHelper {
    private static final String PROVIDER = "content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider";
    private static final String TAG = "CSTHelper";
    protected static final int CST_ACCESS_DENIED = 0;
    protected static final int CST_ACCESS_ALLOWED = 1;
    protected static final int CST_ACCESS_ASK = 3;

    protected final Context mContext;
    protected final SessionConfig sessionInfo;
    protected final UpdateVDCallback updateVDCallback;

    protected CSTHelper(Context context, SessionConfig sessionInfo, UpdateVDCallback updateVDCallback) {
        this.mContext = context;
        this.sessionInfo = sessionInfo;
        this.updateVDCallback = updateVDCallback;
    }

    /** True when the configuration service's settings decided the access, so no prompt is due. */
    public boolean checkAndUseConfigServiceSettings() {
        return false;
    }

    public abstract void showCSTDialog(UpdateDBCallback updateDBCallback);

    /** Hands the driver the access the device grants, with no CST prompt. */
    public abstract void switchToNonCSTFlow();

    /** A saved choice that neither allowed nor denied asks again. */
    public boolean shouldShowDialogBasedOnDBValue(int dbFetchedValue) {
        return dbFetchedValue != CST_ACCESS_ALLOWED && dbFetchedValue != CST_ACCESS_DENIED;
    }

    public int getCSTDefaultValue() {
        return CST_ACCESS_ASK;
    }

    public abstract String getCSTColumnName();

    /** A launch from an .ica file has no store to save the choice with. */
    public void handleIcaLaunchWithEmptyStoreId() {
        showCSTDialog(accessValue -> { });
    }

    public abstract boolean getFeatureFlagValue();

    /**
     * Sets the driver up: without the feature flag the device's own permission decides; else the
     * configuration service's settings, then the store's saved choice, then the dialog.
     */
    public void configureVDWithAccessValue() {
        configureWithCST();
    }

    protected final void configureWithCST() {
        if (!getFeatureFlagValue()) {
            switchToNonCSTFlow();
            return;
        }
        if (checkAndUseConfigServiceSettings()) {
            return;
        }
        String storeId = getStoreId();
        if (storeId == null || storeId.isEmpty()) {
            handleIcaLaunchWithEmptyStoreId();
            return;
        }
        int value = fetchCSTAccess();
        if (shouldShowDialogBasedOnDBValue(value)) {
            showCSTDialog(this::updateCSTAccessForStore);
        } else {
            updateVDCallback.updateAccess(value);
        }
    }

    /** The allow/deny dialog of a resource behind an app permission: the answer goes to the driver and is saved. */
    protected void showAllowDenyDialog(int titleId, int messageId, UpdateDBCallback updateDBCallback) {
        Activity activity = (Activity) mContext;
        AlertDialogHelper.INSTANCE.showAlertDialog(activity, activity.getString(titleId), activity.getString(messageId),
                activity.getString(R.string.cst_allow), activity.getString(R.string.cst_deny),
                () -> answer(CST_ACCESS_ALLOWED, updateDBCallback), () -> answer(CST_ACCESS_DENIED, updateDBCallback), false);
    }

    private kotlin.Unit answer(int accessValue, UpdateDBCallback updateDBCallback) {
        updateVDCallback.updateAccess(accessValue);
        updateDBCallback.updateDB(accessValue);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * The app's permission comes first: granted, the CST flow goes on; else it is asked for, or,
     * when the user came back from the app's settings screen without granting it, access is denied.
     * Returns true when that return from the settings screen was used up.
     */
    protected boolean configureBehindPermission(String permission, boolean granted, boolean returnedFromSettingsScreen) {
        Activity activity = (Activity) mContext;
        if (granted) {
            configureWithCST();
        } else if (!AndroidPermissionHelper.shouldShowPermissionRationale(activity, permission) && returnedFromSettingsScreen) {
            updateVDCallback.updateAccess(CST_ACCESS_DENIED);
            return true;
        } else {
            AndroidPermissionHelper.requestPermission(activity, permission);
        }
        return false;
    }

    /** The answer to the app's permission request: allowed is saved for this store, denied for all. */
    protected void saveAndroidPermissionAnswer(int accessValue) {
        if (accessValue == CST_ACCESS_ALLOWED) {
            updateCSTAccessForStore(accessValue);
        } else {
            updateAllStores(getCSTColumnName(), CST_ACCESS_DENIED);
        }
    }

    /** The launching store's saved value for this resource, or its default. */
    public int fetchCSTAccess() {
        String storeId = getStoreId();
        if (storeId == null || storeId.isEmpty()) {
            return getCSTDefaultValue();
        }
        try (Cursor cursor = mContext.getContentResolver().query(Uri.parse(PROVIDER + "/AddedStore"),
                new String[] {getCSTColumnName()}, null, new String[] {storeId}, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            Logger2.error(TAG, "Reading " + getCSTColumnName() + " failed: " + e);
        }
        return getCSTDefaultValue();
    }

    public void updateCSTAccessForStore(int accessValue) {
        String storeId = getStoreId();
        if (storeId != null && !storeId.isEmpty()) {
            update("AddedStore", storeId, getCSTColumnName(), accessValue);
        }
    }

    /** Saves the value in this column for every store. */
    public void updateAllStores(String columnName, int accessValue) {
        update("UpdateAllStores", null, columnName, accessValue);
    }

    /** The store data provider takes the store, column and value as the URI's parameters. */
    private void update(String table, String storeId, String columnName, int accessValue) {
        Uri.Builder uri = Uri.parse(PROVIDER + "/" + table).buildUpon();
        if (storeId != null) {
            uri.appendQueryParameter("StoreParameter", storeId);
        }
        uri.appendQueryParameter("CSTColumnParameter", columnName)
                .appendQueryParameter("CSTValueParameter", Integer.toString(accessValue));
        try {
            mContext.getContentResolver().update(uri.build(), new ContentValues(), null, null);
        } catch (RuntimeException e) {
            Logger2.error(TAG, "Saving " + columnName + " failed: " + e);
        }
    }

    protected String getStoreId() {
        if (sessionInfo == null || sessionInfo.getDriverSettings() == null) {
            return null;
        }
        return sessionInfo.getDriverSettings().getGlobalSetting().getStringExtra("StoreId");
    }
}
