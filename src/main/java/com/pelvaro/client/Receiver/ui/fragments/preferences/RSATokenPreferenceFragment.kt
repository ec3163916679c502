/*
 * Shows the RSA soft-token settings screen and keeps it in step with the installed token. On
 * creation it loads the XML, gets the preferences store, and registers a token-file refresh
 * receiver. It then fills the screen; each refresh callback rebuilds the summaries and enabled
 * states from a new RsaTokenManager. While the fragment is resumed, it listens for
 * shared-preference changes. It sends each change to analytics, marks the key as modified, and
 * saves checkbox values as the global enable setting.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.injection.ReceiverModule
import com.pelvaro.client.Receiver.repository.softtoken.DeleteTokenDialogPreference
import com.pelvaro.client.Receiver.repository.softtoken.RsaTokenManager
import com.pelvaro.client.Receiver.repository.softtoken.ShowPasscodePreference
import com.pelvaro.client.Receiver.repository.softtoken.TokenFileRefreshListener
import com.pelvaro.client.Receiver.repository.softtoken.TokenFileRefreshReceiver
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.util.AppLog
import com.rsa.securidlib.exceptions.SecurIDLibException

class RSATokenPreferenceFragment : PreferenceFragmentCompat(), TokenFileRefreshListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private val TAG = "RSATokenPreferenceFragment"
    /**
     * Assigned in onCreatePreferences, which runs before onResume registers the change listener,
     * so onSharedPreferenceChanged can use it.
     */
    private lateinit var mPreferencePresenter: PreferencesStore
    private var tokenObserver: TokenFileRefreshReceiver? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        addPreferencesFromResource(R.xml.rsa_token_preferences)
        mPreferencePresenter = ReceiverModule.getSharedPreferencesPresenter()

        // Hands the loaded screen to the host only when it is a PreferencesActivity; any other
        // host gets nothing.
        if (activity is PreferencesActivity) {
            (activity as PreferencesActivity).preferenceScreen = preferenceScreen
        }

        // The receiver holds this fragment as its listener, so it is registered here and
        // unregistered in onDestroy to keep the pair balanced.
        tokenObserver = TokenFileRefreshReceiver(this)
        // Stays registered across view teardown and is removed only in onDestroy.
        TokenFileRefreshReceiver.register(tokenObserver, activity)
        // Fills the screen once at creation; later updates come from onTokenFileRefresh.
        updateTokenPreferences()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        TokenFileRefreshReceiver.unregister(tokenObserver, activity)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so changes made while the fragment is paused are not tracked or
        // marked modified.
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onTokenFileRefresh() {
        var tokenIsInstalled = false
        try {
            // The hasTokens result is used only for the log line. If it throws
            // SecurIDLibException, the screen update is skipped and the log reports false.
            tokenIsInstalled = RsaTokenManager(activity).hasTokens()
            updateTokenPreferences()
        } catch (ignored: SecurIDLibException) {
        }
        AppLog.debug(TAG, "The RSA soft Token status is now isInstalled - $tokenIsInstalled")
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String) {
        // The listener fires for any key in the shared preferences; keys not on this screen give
        // null, which trackPreferenceClick ignores, but the key is still marked modified.
        val preference = preferenceScreen.findPreference<Preference>(key)
        KeyboardDisplayPreferences.trackPreferenceClick(preference)
        mPreferencePresenter.markPreferenceAsModified(key)
        // Any checkbox on this screen is saved to RsaSoftTokenGloballyEnabledSetting, whatever its
        // key.
        if (preference is CheckBoxPreference) {
            saveGlobalEnabledSetting(preference)
        }
    }

    private fun saveGlobalEnabledSetting(preference: CheckBoxPreference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(PreferencesContract.SettingType.RsaSoftTokenGloballyEnabledSetting, value) }

    /**
     *  Updating the token preferences
     */
    private fun updateTokenPreferences() {

        // Check for token
        var tokenIsInstalled = false
        // These defaults stay in place if the manager throws, leaving empty summaries and every
        // item disabled.
        var serialNumber = ""
        var tokenExpirationText = ""
        val category = findPreference<Preference>("rsaSoftTokenSettingsKey")

        // A missing category is only logged; the items below are still looked up and updated.
        if (category == null) {
            AppLog.error(TAG, "Failed to find the RSA Token Management Preferences category!!")
        }

        try {
            val manager = RsaTokenManager(activity)
            tokenIsInstalled = manager.hasTokens()
            serialNumber = manager.serialOrMessage
            tokenExpirationText = manager.expirationText
        } catch (e: Exception) {
            AppLog.error(TAG, "Failed to create RSATokenManager to get Token preferences info! $e")
        }

        // Setup configuration items
        val rsaSerialNumbers = findPreference<Preference>("rsaSoftTokenSerialNumber")
        val expirationDate = findPreference<Preference>("rsaSoftTokenExpirationDate")
        val deleteToken = findPreference<DeleteTokenDialogPreference>("rsaDeleteToken")
        val passcode = findPreference<ShowPasscodePreference>("rsaDisplayTokenPasscode")
        val globalEnable = findPreference<CheckBoxPreference>("rsaSoftTokenEnabledGlobally")

        // Show token details and enable items only when a token is installed
        rsaSerialNumbers?.summary = serialNumber
        expirationDate?.summary = tokenExpirationText
        // Safe calls skip any preference missing from the XML; each item found is enabled only
        // when a token is installed.
        rsaSerialNumbers?.isEnabled = tokenIsInstalled
        expirationDate?.isEnabled = tokenIsInstalled
        deleteToken?.isEnabled = tokenIsInstalled
        passcode?.isEnabled = tokenIsInstalled
        globalEnable?.isEnabled = tokenIsInstalled
    }

}
