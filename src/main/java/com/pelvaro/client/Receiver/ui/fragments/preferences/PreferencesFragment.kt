/*
 * Builds the settings screen from one of two XML layouts, chosen by the
 * launchedFromReceiverActivity navigation argument: a keyboard and display layout, or the full
 * layout with store settings, audio, help, feedback, about, shield, rating, account and workspace
 * hub entries. onCreatePreferences inflates the layout, caches the screen and presenter for later
 * callbacks, removes entries based on feature flags, store state and device type, and wires click
 * handlers that launch screens and log an analytics event. onResume registers the fragment as the
 * SharedPreferences listener and onPause unregisters it, so onSharedPreferenceChanged runs only
 * between those two calls. The account detail entry is detached at creation and re-added later
 * through the activity handler once the store lookup succeeds. onDestroy cancels the job given to
 * the store settings loader.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import analytics.AnalyticsTracker
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import com.pelvaro.client.Receiver.shield.utils.LeaseUtils
import com.pelvaro.client.Receiver.ui.activities.BaseActivity
import com.pelvaro.client.Receiver.ui.activities.FeedbackActivity
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.ui.customcomponents.preferences.AccountDetailPreference
import com.pelvaro.client.Receiver.ui.fragments.manageaccountfragment.ManageAccountsBottomSheetFragment
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.ReceiverHelper
import com.pelvaro.client.Receiver.util.ReceiverSettingsHelper
import com.pelvaro.client.Receiver.util.StoreRelatedCSTSettings
import com.google.android.material.snackbar.Snackbar
import app.featureflag.FeatureFlags as FeatureFlagsProvider
import launcher.ActivityLauncher
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.pelvaro.hdx.client.ClientVersion
import com.pelvaro.client.Receiver.injection.ReceiverModule
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.ui.fragments.preferences.KeyboardDisplayPreferences
import com.pelvaro.client.Receiver.ui.fragments.preferences.PreferencesFragmentArgs
import com.pelvaro.client.Receiver.ui.fragments.preferences.PreferencesFragmentDirections
import com.pelvaro.client.Receiver.util.ArcDeviceChecker
import java.util.concurrent.CancellationException

class PreferencesFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private var multiSelectPreference: MultiSelectListPreference? = null
    /**
     * Set in both branches of onCreatePreferences; lateinit, so the change callback depends on
     * onCreatePreferences having run first.
     */
    private lateinit var sharedPreferencesPresenter: PreferencesStore
    /**
     * Holds the account detail entry while it is detached from its category, so it can be re-added
     * later; it can be read from outside but is set only here.
     */
    var accountDetailPreference: AccountDetailPreference? = null
        private set
    /**
     * Parent job for the store settings work; it is created in each onCreatePreferences and
     * cancelled in onDestroy, so that work does not outlive the fragment.
     */
    private lateinit var supervisorJob: CompletableJob
    /**
     * Cached root screen, used by listener registration and the change callback, which therefore
     * assume onCreatePreferences has assigned it.
     */
    private lateinit var prefScreen: PreferenceScreen

    private val logTag = "PreferencesFragment"
    /**
     * launchedFromReceiverActivity picks the layout; storeID identifies the store for feature
     * flags, shield status and account details.
     */
    val args: PreferencesFragmentArgs by navArgs()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Created before either branch, so the job exists for onDestroy whichever layout is used.
        supervisorJob = SupervisorJob()
        if (args.launchedFromReceiverActivity) {
            // Reduced layout: only keyboard and display settings are inflated and applied; none of
            // the click handlers or entry removals below run for it.
            addPreferencesFromResource(R.xml.preferences_extendedkeysettings)
            sharedPreferencesPresenter = ReceiverModule.getSharedPreferencesPresenter()
            prefScreen = preferenceScreen
            KeyboardDisplayPreferences.apply(prefScreen, requireContext(), sharedPreferencesPresenter)
            // Passes the screen to the host only when it is a PreferencesActivity; other hosts
            // skip this step.
            if (activity is PreferencesActivity) {
                (activity as PreferencesActivity).attachPreferenceScreen(prefScreen)
            }

        } else {
            addPreferencesFromResource(R.xml.preferences)
            multiSelectPreference = null
            sharedPreferencesPresenter = ReceiverModule.getSharedPreferencesPresenter()
            prefScreen = preferenceScreen
            if (activity is PreferencesActivity) {
                (activity as PreferencesActivity).attachPreferenceScreen(prefScreen)
            }

            KeyboardDisplayPreferences.apply(prefScreen, requireContext(), sharedPreferencesPresenter)
            AppLog.debug(logTag, "Adding Store related settings")
            // Runs only while a context exists. The callback gets the store list, passes it to the
            // CST destination with the activity's disableDeviceStorage() result as the edit flag,
            // then navigates; it casts the host to PreferencesActivity.
            context?.let { context ->
                val storeRelatedCSTSettings = StoreRelatedCSTSettings(context, prefScreen,
                        args.storeID,supervisorJob,Dispatchers.IO) { cstStoreListData ->
                    val action = PreferencesFragmentDirections.actionBaseToCST()
                        .setAllowEdit((activity as PreferencesActivity).disableDeviceStorage())
                        .setStoreList((cstStoreListData as ArrayList<CSTStoreListData>).toTypedArray())
                    findNavController().navigate(action)
                }
                // The loader got the supervisor job and Dispatchers.IO, so its background work
                // ends when onDestroy cancels the job.
                storeRelatedCSTSettings.showStoreRelatedSettings()
            }

            //AudioSetting
            val mAudioSettingValue = sharedPreferencesPresenter.getIntSetting(PreferencesContract.SettingType.AudioSetting)
            // The switch mirrors the stored int: any non-zero value shows as on, 0 as off.
            val audioPreference = findPreference<Preference>("audioSettingsKey") as SwitchPreference?

            audioPreference?.isChecked = mAudioSettingValue != 0

            // Each click handler returns true, which tells the preference framework the click was
            // handled.
            findPreference<Preference>("help")?.setOnPreferenceClickListener { preference ->
                onHelpClick(preference)
            }

            findPreference<Preference>("sendFeedback")?.setOnPreferenceClickListener { preference ->
                onSendFeedbackClick(preference)
            }

            findPreference<Preference>("reportIssue")?.setOnPreferenceClickListener {
                // Unlike the other handlers, this one logs no analytics event.
                ActivityLauncher.launchActivity(requireContext(), ReceiverModule.getSupportActivityClass())
                true
            }

            val aboutPref = findPreference<Preference>("about")
            val format =
                resources.getString(R.string.receivernamewithtrademark)
            // The version suffix is derived from the client version: "23.3.7" splits into 23 and 3, so
            // the suffix is " (2303)".
            val receiverVersion = ClientVersion.getVersionName()

            // The version is shown with a " (MMmm)" suffix built from its major and minor parts
            val parts : List<String> = receiverVersion.split(".").toTypedArray().toList()
            // %02d pads each part to two digits, so "2.10.1" gives " (0210)".
            val majorVersion   = String.format (" (%02d%02d)", parts[0].toInt(),parts[1].toInt())
            // The trademark string's placeholder receives the version plus suffix, giving for
            // example "23.3.7 (2303)".
            aboutPref?.setSummary(String.format(format,receiverVersion + majorVersion))

            aboutPref?.setOnPreferenceClickListener { preference ->
                onOpenSettingsClick(preference)
            }

            val storeId = args.storeID
            // Puts the store id into the workspace hub entry's extras so the screen it opens gets
            // the store; nothing is added when the id is null.
            storeId?.let { findPreference<Preference>("workspaceHubSettingsKey")?.extras?.putString("storeId", it) }
            val store = DependencyFactory.createStoreRepository().getStoreInput(storeId)?.store
            // A store id with no stored entry counts as shield disabled.
            val isStoreShieldEnabled = if(store!=null) {
                LeaseUtils.getInstance().isShieldEnabled(store)
            } else {
                false
            }

            // The shield entry stays only when the feature flag is on for this store and the
            // store's lease reports shield enabled; if either check fails, the entry is removed
            // from the app-related category.
            val shieldSettingPref = findPreference<Preference>("shieldSettingsKey")

            //Get the appRelatedSettingsKey Category
            val categoryAppRelatedSettings = findPreference<Preference>("appRelatedSettingsKey") as PreferenceCategory?

            if ( !FeatureFlagsProvider.getInstance().isFeatureEnabled(
                    R.string.KVLR_839_Shield,
                    storeId)
                || !isStoreShieldEnabled) {

                AppLog.debug(logTag, "Remove shield settings from preferences")
                categoryAppRelatedSettings?.removePreference(shieldSettingPref)
            }

            //Get the Rate on play store preference Key
            val rateplayStorePref = findPreference<Preference>("rateOnPlayStore")
            //Get the helpAndSupportKey Category
            val helpAndSupportKey = findPreference<Preference>("helpAndSupportKey")
            // On devices where ArcDeviceChecker reports true, the rating entry is removed from
            // this category; on other devices it gets a click handler instead.
            val categoryHelpAndSupport = helpAndSupportKey as PreferenceCategory

            //Get the current context
            val currentContext = this@PreferencesFragment.context

            if (ArcDeviceChecker.isArcDevice(currentContext)) {
                categoryHelpAndSupport.removePreference(rateplayStorePref)
            } else {
                //Attach listener to ratePlayStore option
                rateplayStorePref?.setOnPreferenceClickListener { preference ->
                    onRateOnPlayStoreClick(preference)
                }
            }

            val manageAccountPref = findPreference<Preference>("manageAccounts")
            manageAccountPref?.setOnPreferenceClickListener { preference ->
                onManageAccountsClick(preference)
            }
            // When the workspace hub flag is off for this store, the stored setting is forced to
            // False before the entry is removed, so the saved value matches the hidden entry.
            if (!FeatureFlagsProvider.getInstance().isFeatureEnabled(R.string.rfandroid_workspace_hub, storeId)) {
                AppLog.debug(logTag, "Set workspaceHub False and Remove Setting from Preference. workspaceHub is disabled")
                val workspaceHubSettingsKey = findPreference<Preference>("workspaceHubSettingsKey")//find pref from Key
                val categoryAppRelated = findPreference<Preference>("appRelatedSettingsKey") as PreferenceCategory?
                sharedPreferencesPresenter.setEnumSetting(PreferencesContract.SettingType.WorkspaceHubSetting, PreferencesContract.DefaultBoolean.False)
                categoryAppRelated?.removePreference(workspaceHubSettingsKey)
            }
        }
        // Runs for both layouts. The entry is kept in the field and detached at once, and only
        // refreshAccountDetails adds it back once store details are known.
        val accountdetailpreference = findPreference<Preference>("accountdetail") as AccountDetailPreference?
        if (null != accountdetailpreference) {
            accountDetailPreference = accountdetailpreference
            removeAccountDetailPreference()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity is PreferencesActivity) {
            val preferencesActivity = activity as PreferencesActivity
            // Posting to the activity handler runs the refresh after the current message rather
            // than during creation; when getHandler returns null, the refresh is skipped and the
            // detail entry stays removed.
            preferencesActivity.getHandler()?.post {
                refreshAccountDetails(this, preferencesActivity)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the store settings work started in onCreatePreferences, giving a reason for the
        // cancellation.
        supervisorJob.cancel( CancellationException("Cancelling since fragment is being destroyed"))
    }
    override fun onPause() {
        super.onPause()
        unregisterPreferenceListeners()
    }

    override fun onResume() {
        super.onResume()
        if (activity is PreferencesActivity) {
            (activity as PreferencesActivity).setActionBarTitle(R.string.Settings)
        }
        // Paired with the unregister in onPause, so preference changes are handled only while the
        // fragment is resumed.
        registerPreferenceListeners()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // The key may match no entry on this screen, in which case a null preference is passed on.
        val pref = prefScreen.findPreference<Preference>(key)
        KeyboardDisplayPreferences.updatePrefValue(pref)
        // Every change, in either layout, is marked as modified before any layout-specific
        // handling.
        sharedPreferencesPresenter.markPreferenceAsModified(key)
        if (args.launchedFromReceiverActivity)
        {
            // In the reduced layout, the whole keyboard and display set is reapplied after each
            // change.
            KeyboardDisplayPreferences.apply(preferenceScreen, requireContext(), sharedPreferencesPresenter)
        } else {
            // In the full layout, only the audio key gets extra handling; other keys are just
            // marked.
            if (key == "audioSettingsKey") {
                val audioSettingPref = findPreference<Preference>("audioSettingsKey") as SwitchPreference?
                val flag = (((audioSettingPref == null) ||  audioSettingPref.isChecked))
                // A missing switch counts as on. Checked stores AUDIO_ENABLE_ALL and unchecked
                // stores AUDIO_DISABLED, and the matching on or off message is shown.
                sharedPreferencesPresenter.setEnumSetting(PreferencesContract.SettingType.AudioSetting,
                        if (flag) PreferencesContract.AudioSetting.AUDIO_ENABLE_ALL else PreferencesContract.AudioSetting.AUDIO_DISABLED)
                val stringId = if (flag) R.string.audio_toggle_on_message else R.string.audio_toggle_off_message
                val message = getString(stringId)
                // The snackbar is anchored to root_preference_view in the host activity's layout,
                // so the host must contain that view.
                val snackbar = Snackbar.make((activity as FragmentActivity).findViewById<View>(R.id.root_preference_view), message, Snackbar.LENGTH_LONG)
                snackbar.show()
            }

        }
    }

    //Unregisters preference listeners
    private fun unregisterPreferenceListeners() {

        // Uses the same cached screen as the register call, so the unregister removes exactly that
        // listener.
        prefScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        //Un-register the mutliselect pref listener
        multiSelectPreference?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    //Registers preference listeners on the preferences
    private fun registerPreferenceListeners() {

        prefScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        //Registers the multi select listener
        multiSelectPreference?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    //Adds the Account detail preference to the Account category.
    private fun addAccountDetailPreference() {
        // Does nothing if the category or the saved entry is missing.
        val accountCategory = findPreference<Preference>("accountscategory") as PreferenceCategory?
        val tmpAccountDetail = accountDetailPreference
        if (null != tmpAccountDetail && null != accountCategory) {
            accountCategory.addPreference(tmpAccountDetail)
        }
    }

    //Removes the Account detail preference from the Account category.
    private fun removeAccountDetailPreference() {
        // Same null guard as the add path; removing an entry that is not in the category is left
        // to the framework.
        val accountCategory = findPreference<Preference>("accountscategory") as PreferenceCategory?
        val tmpAccountDetail = accountDetailPreference
        if (null != tmpAccountDetail && null != accountCategory) {
            accountCategory.removePreference(tmpAccountDetail)
        }
    }

    /**
     * Refreshes the workspace details preference
     */
    private fun refreshAccountDetails(accountFragment: PreferencesFragment, activity: PreferencesActivity) {
        // A missing store id, no stored entry for it, or an empty store name each remove the
        // detail entry. Only a store with a name fills in name, URL, handler and store info, and
        // then adds the entry.
        if (accountFragment.args.storeID.isNotEmpty()) {
            val keyStoreManager = DependencyFactory.createStoreRepository()
            val store = keyStoreManager.getStoreInput(accountFragment.args.storeID)

            if (null == store) {
                accountFragment.removeAccountDetailPreference()
            } else {
                val tagValue = ReceiverHelper.getStoreAccountDetail(store)
                if (tagValue.storeName.isNotEmpty()) {
                    accountFragment.accountDetailPreference?.setAccountDetail(tagValue.storeName, tagValue.storeUrl)
                    accountFragment.accountDetailPreference?.setHandler(activity.getHandler())
                    accountFragment.accountDetailPreference?.setStoreInfo(ReceiverHelper.buildStoreInfo(store))
                    accountFragment.addAccountDetailPreference() //add account detail pref
                } else {
                    accountFragment.removeAccountDetailPreference()
                }
            }
        } else {
            accountFragment.removeAccountDetailPreference()
        }
    }

    private fun onSendFeedbackClick(preference: Preference?): Boolean {
        // The feedback action is sent as the SendFeedback ordinal, so the receiving screen must
        // read it back with the same enum order.
        val intent = Intent(activity, ReceiverModule.getFeedbackActivityClass())
        val extras = Bundle()
        extras.putInt("FeedbackAction", BaseActivity.FeedBackChoice.SendFeedback.ordinal)
        intent.putExtras(extras)
        ActivityLauncher.launchIntent(activity as Activity, intent)

        // Every click handler logs the same category and action, with the preference title as the
        // label. A null preference gives the label "null", because Kotlin's toString on null
        // returns that text.
        AnalyticsTracker.getInstance().trackEvent("Click_Menu_Preference","Click_Menu_Normal_Category",
                preference?.title.toString())
        return true
    }

    private fun onOpenSettingsClick(preference: Preference?): Boolean {
        // The about screen opens only while a context exists, but the analytics event is logged
        // either way.
        context?.let { ActivityLauncher.launchActivity(it, ReceiverModule.getAboutActivityClass()) }
        AnalyticsTracker.getInstance().trackEvent("Click_Menu_Preference","Click_Menu_Normal_Category",
                preference?.title.toString())
        return true
    }

    private fun onHelpClick(preference: Preference?): Boolean {
        AnalyticsTracker.getInstance().trackEvent("Click_Menu_Preference","Click_Menu_Normal_Category",
                preference?.title.toString())
        // The help intent is built from the activity's base context and started from the fragment.
        val baseContext = requireActivity().baseContext
        startActivity(ReceiverSettingsHelper.createHelpIntent(baseContext))
        return true
    }

    private fun onRateOnPlayStoreClick(preference: Preference?): Boolean {
        // Opens the rating flow and passes it the current client version name.
        FeedbackActivity.launchRating(activity, true,
            ClientVersion.getVersionName()
            )
        AnalyticsTracker.getInstance().trackEvent("Click_Menu_Preference","Click_Menu_Normal_Category",
                preference?.title.toString())
        return true
    }

    private fun onManageAccountsClick(preference: Preference?): Boolean {
        val manageAccountsBottomSheetFragment = ManageAccountsBottomSheetFragment()
        // Shown on the activity's fragment manager with the tag "bottomSheet", not on this
        // fragment's child manager.
        manageAccountsBottomSheetFragment.show(this.requireActivity().supportFragmentManager, "bottomSheet")
        AnalyticsTracker.getInstance().trackEvent("Click_Menu_Preference","Click_Menu_Normal_Category",
                preference?.title.toString())
        return true
    }

    companion object
}
