/*
 * Backs the TLS settings screen. While the fragment is resumed it hears changes to the shared
 * preferences, reports them to analytics and marks them modified. For list preferences it also
 * turns the chosen value into an SSLSdkSetting enum, saves it in the store and shows the raw value
 * as the summary.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SSLSdkSetting
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SettingType
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.injection.ReceiverModule
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity

class SSLSDKPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var mPreferencePresenter: PreferencesStore

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.sslsdk_preferences)

        // Needed by onSharedPreferenceChanged, whose listener is only registered later, in
        // onResume.
        this.mPreferencePresenter = ReceiverModule.getSharedPreferencesPresenter()

        if (activity is PreferencesActivity) {
            (activity as PreferencesActivity).preferenceScreen = preferenceScreen
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so that changes are handled only while this screen is in the
        // foreground.
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String) {
        val preference = preferenceScreen.findPreference<Preference>(key)
        KeyboardDisplayPreferences.trackPreferenceClick(preference)
        mPreferencePresenter.markPreferenceAsModified(key)

        if(preference is ListPreference) {
            val prefValue = preference.value
            applySslSetting(prefValue, preference)
        }
    }

    private fun applySslSetting(preferenceValue: String, preference: ListPreference) {

        // Check enum equivalence with value string
        val value = when {
            // The checks run in order and the first case-insensitive match against the string
            // resources wins; a value that matches none of the three falls back to
            // SSLSDK_TLSV_DEFAULT.
            resources.getString(R.string.sslsdkTLS11).equals(preferenceValue, ignoreCase = true) -> SSLSdkSetting.SSLSDK_TLSV_TLS11
            resources.getString(R.string.sslsdkTLS12).equals(preferenceValue, ignoreCase = true) -> SSLSdkSetting.SSLSDK_TLSV_TLS12
            resources.getString(R.string.netScalerCompatibilityMode).equals(preferenceValue, ignoreCase = true) -> SSLSdkSetting.SSLSDK_TLSV_NETSCALER_COMPATIBILITY_MODE
            else -> SSLSdkSetting.SSLSDK_TLSV_DEFAULT
        }

        // The enum goes to the store, while the summary shows the raw list value rather than its
        // display entry.
        mPreferencePresenter.setEnumSetting(SettingType.SSLSdkSetting, value)
        preference.summary = preferenceValue
    }

}
