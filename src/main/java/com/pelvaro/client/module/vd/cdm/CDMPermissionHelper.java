/*
 * Fills in the CSTHelper hooks for client drive mapping. The profile's storage level is checked
 * before any saved store value, and a saved value prompts again only when it is 3. The prompt is a
 * three-item list queued on the session's dialog queue, not an allow/deny alert. Its items are
 * ordered so the tapped index is itself the level that goes to the driver and is saved.
 */
package com.pelvaro.client.module.vd.cdm;

import android.content.Context;

import callback.UpdateDBCallback;
import callback.UpdateVDCallback;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.module.vd.CSTHelper;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.ClientAlertDialog;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogQueue;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.SessionConfig;

/**
 * Client selective trust for the device's storage that client drive mapping offers the host: the
 * store's saved level (0 none, 1 read and write, 2 read only, 3 ask) or the session's access
 * dialog decides it.
 */
public class CDMPermissionHelper extends CSTHelper {
    /**
     * Level sent to the driver when the dialog is cancelled; also index 0 of the dialog's list.
     */
    static final int CST_ACCESS_NONE = 0;
    /**
     * Hides CSTHelper's own constant of the same value; both the profile and the saved store value
     * use 3 to mean ask.
     */
    static final int CST_ACCESS_ASK = 3;
    private final DialogQueue dialogQueue;

    public CDMPermissionHelper(Context context, SessionConfig sessionInfo, DialogQueue dialogQueue,
                               UpdateVDCallback updateVDCallback) {
        super(context, sessionInfo, updateVDCallback);
        this.dialogQueue = dialogQueue;
    }

    /** The profile's own storage level, when it names one, decides without asking. */
    @Override
    public boolean checkAndUseConfigServiceSettings() {
        // A missing profile or an empty level leaves the decision to the saved value and the
        // dialog.
        String level = sessionInfo.getProfile() == null ? null : sessionInfo.getProfile().getProperty(ICAProfile.sdCardAccessLevelKey);
        if (level == null || level.isEmpty()) {
            return false;
        }
        int value = PropertySource.PropertyReader.getInt(sessionInfo.getProfile(), ICAProfile.sdCardAccessLevelKey, 10, CST_ACCESS_ASK);
        // An explicit 3 is treated like no level at all, so the store and the dialog still decide.
        if (value == CST_ACCESS_ASK) {
            return false;
        }
        // Any other level, e.g. 2 for read only, goes to the driver unchanged and ends the flow.
        updateVDCallback.updateAccess(value);
        return true;
    }

    @Override
    public void showCSTDialog(UpdateDBCallback updateDBCallback) {
        ClientAlertDialog dialog = new ClientAlertDialog();
        dialog.setTitleResId(R.string.cdm_cst_title);
        CharSequence[] levels = {
                mContext.getString(R.string.cst_access_none),
                mContext.getString(R.string.cst_access_full),
                mContext.getString(R.string.cst_access_read)};
        // -1 leaves no item checked; the tapped index, 0 to 2, is sent as the level and passed to
        // the save callback before the dialog closes.
        dialog.setItems(levels, -1, (d, which) -> {
            updateVDCallback.updateAccess(which);
            updateDBCallback.updateDB(which);
            d.dismiss();
        });
        // Cancelling sends no access to the driver but saves nothing, so the stored value stays as
        // it was.
        dialog.setOnCancelListener(d -> updateVDCallback.updateAccess(CST_ACCESS_NONE));
        dialogQueue.queueAlertDialog(dialog);
    }

    /** Without the trust prompts, the profile's level stands. */
    @Override
    public void switchToNonCSTFlow() {
        // With the feature flag off, a profile without the level gives none (0) rather than ask.
        updateVDCallback.updateAccess(PropertySource.PropertyReader.getInt(sessionInfo.getProfile(),
                ICAProfile.sdCardAccessLevelKey, 10, CST_ACCESS_NONE));
    }

    @Override
    public boolean shouldShowDialogBasedOnDBValue(int dbFetchedValue) {
        // Unlike the base rule, a saved 2 (read only) stands; only 3 prompts again.
        return dbFetchedValue == CST_ACCESS_ASK;
    }

    @Override
    public int getCSTDefaultValue() {
        return CST_ACCESS_ASK;
    }

    @Override
    public String getCSTColumnName() {
        return "CdmAccess";
    }

    /**
     * An .ica launch has no store, so the answer reaches the driver while the empty callback saves
     * nothing.
     */
    @Override
    public void handleIcaLaunchWithEmptyStoreId() {
        showCSTDialog(accessValue -> { });
    }

    @Override
    public boolean getFeatureFlagValue() {
        return CDMContext.isCdmEnabled(mContext);
    }
}
