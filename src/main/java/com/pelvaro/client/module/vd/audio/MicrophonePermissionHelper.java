package com.pelvaro.client.module.vd.audio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import app.featureflag.FeatureFlagManager;
import callback.UpdateDBCallback;
import callback.UpdateVDCallback;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.module.vd.CSTHelper;
import com.pelvaro.hdx.client.AndroidPermissionHelper;
import com.pelvaro.hdx.client.session.SessionConfig;

/**
 * Client selective trust for the microphone: the store's saved choice (0 denied, 1 allowed, 3 ask)
 * or the dialog decides whether the audio driver may record, and recording also needs the app's
 * microphone permission.
 */
public class MicrophonePermissionHelper extends CSTHelper {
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
    public void showCSTDialog(UpdateDBCallback updateDBCallback) {
        showAllowDenyDialog(R.string.microphone_cst_title, R.string.microphone_cst_message, updateDBCallback);
    }

    /** Recording needs the app's permission first: asked for, or its settings screen offered. */
    @Override
    public void configureVDWithAccessValue() {
        if (configureBehindPermission(Manifest.permission.RECORD_AUDIO,
                AndroidPermissionHelper.isMicrophonePermissionGranted((Activity) mContext), isReturnedFromSettingsScreen)) {
            isReturnedFromSettingsScreen = false;
        }
    }

    @Override
    public void switchToNonCSTFlow() {
        boolean granted = AndroidPermissionHelper.isMicrophonePermissionGranted((Activity) mContext);
        updateVDCallback.updateAccess(granted ? CST_ACCESS_ALLOWED : CST_ACCESS_DENIED);
    }

    @Override
    public String getCSTColumnName() {
        return "MicrophoneAccess";
    }

    @Override
    public boolean getFeatureFlagValue() {
        return isFeatureFlagEnabled(mContext);
    }

    public void updateCSTAccessBasedOnAndroidPermission(int accessValue) {
        saveAndroidPermissionAnswer(accessValue);
    }
}
