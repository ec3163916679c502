package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.pasdk.beacon.BeaconPreference
import com.pelvaro.client.pasdk.beacon.BeaconPreferenceDialog
import com.pelvaro.client.pasdk.beacon.HubCallbackHolder

/**
 * Workspace hub settings: the switch that turns casting to a hub on ("enableWorkspaceHub", read
 * by WorkspaceHubManager) and the beacon configuration dialog, keyed to the store browser's store.
 */
class WorkspaceHubPreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.workspace_hub_preferences)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is BeaconPreference) {
            // The resources to launch on a hub and the store whose name keys the choice, as the store
            // browser tells the hub (HubCallbackHolder) and as BeaconRanger and ScannerActivity read it.
            val device = HubCallbackHolder.getListener()?.deviceInfo
            preference.setHubs(device?.first ?: WorkspaceHubPreferenceFragmentArgs.fromBundle(requireArguments()).storeId, device?.second)
            @Suppress("DEPRECATION")
            BeaconPreferenceDialog(preference).also { it.setTargetFragment(this, 0) }
                .show(parentFragmentManager, "beaconConfiguration")
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
