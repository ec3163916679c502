package com.pelvaro.client.module.vd.audio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import app.featureflag.FeatureFlagManager;
import callback.UpdateDBCallback;
import callback.UpdateVDCallback;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.module.vd.CSTHelper;
import com.pelvaro.hdx.client.AlertDialogHelper;
import com.pelvaro.hdx.client.AndroidPermissionHelper;
import com.pelvaro.hdx.client.session.SessionConfig;

/**
 * Client selective trust for the microphone: the store's saved choice (0 denied, 1 allowed, 3 ask)
 * or the dialog decides whether the audio driver may record, and recording also needs the app's
 * microphone permission.
 */
public class MicrophonePermissionHelper extends CSTHelper {
    static final int CST_ACCESS_DENIED = 0;
    static final int CST_ACCESS_ALLOWED = 1;
    static final int CST_ACCESS_ASK = 3;
    /** Set when the user was sent to the app's permission settings, so the result is read on return. */
    public static boolean isReturnedFromSettingsScreen = false;

    public MicrophonePermissionHelper(Context context, SessionConfig sessionInfo, UpdateVDCallback updateVDCallback) {
        super(context, sessionInfo, updateVDCallback);
    }

    public static boolean isFeatureFlagEnabled(Context context) {
        return FeatureFlagManager.getInstance()
                .isFeatureEnabled(context.getString(R.string.cst_microphone_access_featureflag), Boolean.TRUE);
    }

    @Override
    public boolean checkAndUseConfigServiceSettings() {
        return false;
    }

    @Override
    public void showCSTDialog(UpdateDBCallback updateDBCallback) {
        Activity activity = (Activity) mContext;
        AlertDialogHelper.INSTANCE.showAlertDialog(activity,
                activity.getString(R.string.microphone_cst_title),
                activity.getString(R.string.microphone_cst_message),
                activity.getString(R.string.cst_allow),
                activity.getString(R.string.cst_deny),
                () -> {
                    updateVDCallback.updateAccess(CST_ACCESS_ALLOWED);
                    updateDBCallback.updateDB(CST_ACCESS_ALLOWED);
                    return kotlin.Unit.INSTANCE;
                },
                () -> {
                    updateVDCallback.updateAccess(CST_ACCESS_DENIED);
                    updateDBCallback.updateDB(CST_ACCESS_DENIED);
                    return kotlin.Unit.INSTANCE;
                },
                false);
    }

    /** Recording needs the app's permission first: asked for, or its settings screen offered. */
    @Override
    public void configureVDWithAccessValue() {
        Activity activity = (Activity) mContext;
        if (AndroidPermissionHelper.isMicrophonePermissionGranted(activity)) {
            super.configureVDWithAccessValue();
        } else if (AndroidPermissionHelper.shouldShowPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            AndroidPermissionHelper.requestPermission(activity, Manifest.permission.RECORD_AUDIO);
        } else if (isReturnedFromSettingsScreen) {
            isReturnedFromSettingsScreen = false;
            updateVDCallback.updateAccess(CST_ACCESS_DENIED);
        } else {
            AndroidPermissionHelper.requestPermission(activity, Manifest.permission.RECORD_AUDIO);
        }
    }

    @Override
    public void switchToNonCSTFlow() {
        boolean granted = AndroidPermissionHelper.isMicrophonePermissionGranted((Activity) mContext);
        updateVDCallback.updateAccess(granted ? CST_ACCESS_ALLOWED : CST_ACCESS_DENIED);
    }

    @Override
    public boolean shouldShowDialogBasedOnDBValue(int dbFetchedValue) {
        return dbFetchedValue != CST_ACCESS_ALLOWED && dbFetchedValue != CST_ACCESS_DENIED;
    }

    @Override
    public int getCSTDefaultValue() {
        return CST_ACCESS_ASK;
    }

    @Override
    public String getCSTColumnName() {
        return "MicrophoneAccess";
    }

    @Override
    public void handleIcaLaunchWithEmptyStoreId() {
        showCSTDialog(accessValue -> { });
    }

    @Override
    public boolean getFeatureFlagValue() {
        return isFeatureFlagEnabled(mContext);
    }

    /** The answer to the app's permission request: allowed is saved for this store, denied for all. */
    public void updateCSTAccessBasedOnAndroidPermission(int accessValue) {
        if (accessValue == CST_ACCESS_ALLOWED) {
            updateCSTAccessForStore(accessValue);
        } else {
            updateAllStores(getCSTColumnName(), CST_ACCESS_DENIED);
        }
    }
}
