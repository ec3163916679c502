package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.pasdk.beacon.BeaconPreference
import com.pelvaro.client.pasdk.beacon.BeaconPreferenceDialog

/**
 * Workspace hub settings: the switch that turns casting to a hub on ("enableWorkspaceHub", read
 * by WorkspaceHubManager) and the beacon configuration dialog, keyed to the args' store.
 */
class WorkspaceHubPreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val args = WorkspaceHubPreferenceFragmentArgs.fromBundle(requireArguments())
        addPreferencesFromResource(R.xml.workspace_hub_preferences)
        // The hub names are the store's resources, known only to the store browser: none here.
        findPreference<BeaconPreference>("beaconConfiguration")?.setHubs(args.storeId, null)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is BeaconPreference) {
            @Suppress("DEPRECATION")
            BeaconPreferenceDialog(preference).also { it.setTargetFragment(this, 0) }
                .show(parentFragmentManager, "beaconConfiguration")
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
