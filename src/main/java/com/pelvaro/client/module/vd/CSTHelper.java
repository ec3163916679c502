package com.pelvaro.client.module.vd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.logging2.Logger2;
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

    protected final Context mContext;
    protected final SessionConfig sessionInfo;
    protected final UpdateVDCallback updateVDCallback;

    protected CSTHelper(Context context, SessionConfig sessionInfo, UpdateVDCallback updateVDCallback) {
        this.mContext = context;
        this.sessionInfo = sessionInfo;
        this.updateVDCallback = updateVDCallback;
    }

    /** True when the configuration service's settings decided the access, so no prompt is due. */
    public abstract boolean checkAndUseConfigServiceSettings();

    public abstract void showCSTDialog(UpdateDBCallback updateDBCallback);

    /** Hands the driver the access the device grants, with no CST prompt. */
    public abstract void switchToNonCSTFlow();

    public abstract boolean shouldShowDialogBasedOnDBValue(int dbFetchedValue);

    public abstract int getCSTDefaultValue();

    public abstract String getCSTColumnName();

    /** A launch from an .ica file has no store to save the choice with. */
    public abstract void handleIcaLaunchWithEmptyStoreId();

    public abstract boolean getFeatureFlagValue();

    /**
     * Sets the driver up: without the feature flag the device's own permission decides; else the
     * configuration service's settings, then the store's saved choice, then the dialog.
     */
    public void configureVDWithAccessValue() {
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
