package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import com.pelvaro.client.Receiver.ui.dialogs.CdmAccessDialog

/**
 * Per-store settings: one entry per store with its device storage access; where editing is
 * allowed, a tap opens the access dialog, which saves the choice and reports it back here.
 */
class CSTSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Told the access level the user picked: 0 none, 1 full, 2 read only, other: ask each time.
     */
    fun interface UpdateUICallback {
        fun onAccessChanged(access: Int)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val args = CSTSettingsFragmentArgs.fromBundle(requireArguments())
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        args.storeList?.forEach { store -> screen.addPreference(storePreference(store, args.allowEdit)) }
        preferenceScreen = screen
    }

    private fun storePreference(store: CSTStoreListData, allowEdit: Boolean): Preference =
        Preference(requireContext()).apply {
            title = store.storeUrl
            summary = accessText(store.cdmAccess)
            isEnabled = allowEdit
            setOnPreferenceClickListener {
                CdmAccessDialog(store, requireContext(), UpdateUICallback { access ->
                    store.cdmAccess = access
                    summary = accessText(access)
                }).show()
                true
            }
        }

    private fun accessText(access: Int): String = getString(
        when (access) {
            0 -> R.string.cst_access_none
            1 -> R.string.cst_access_full
            2 -> R.string.cst_access_read
            else -> R.string.cst_access_ask
        }
    )
}
