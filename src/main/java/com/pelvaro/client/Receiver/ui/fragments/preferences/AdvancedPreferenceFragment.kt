/*
 * Hosts the advanced settings screen. onCreatePreferences inflates the preference XML, removes
 * entries according to launch arguments, per-store feature flags, region and device checks, and
 * seeds some stored values. While the fragment is resumed it listens to the screen's
 * SharedPreferences. onSharedPreferenceChanged routes each changed key, by preference type, to a
 * handler that converts the widget value and writes it through the PreferencesStore set in
 * onCreatePreferences. Changing the GACS channel runs a coroutine that reads store URIs on the IO
 * dispatcher and waits for a configuration update reported through ConfigUpdateCallback. Changing
 * usage stats offers a restart, either through a full-screen notification or through an alarm
 * followed by app exit.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.EditText
import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DefaultBoolean
import com.pelvaro.client.Receiver.contracts.PreferencesContract.OrientationSetting
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SettingType
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.injection.ReceiverModule
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.mdm.PolicyRefreshWorker
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationUpdateResult
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.ui.activities.SplashActivity
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.NotificationHelper
import com.pelvaro.client.Receiver.util.ReceiverHelper
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl
import com.pelvaro.client.Receiver.util.autoconfig.utils.ServiceFactory
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.hdx.client.HdxUtil
import app.featureflag.FeatureFlags
import java.net.URI
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdvancedPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private val logTag = "AdvancedPreferenceFragment"
    /**
     * Assigned in onCreatePreferences. Every change handler writes through it, so none of them may
     * run before that call.
     */
    private lateinit var mPreferencePresenter: PreferencesStore
    /**
     * Navigation arguments are resolved lazily on the first read of args. They supply the
     * launch-source flags and the storeId used for every feature-flag lookup here.
     */
    private val navArgsLazy = navArgs<AdvancedPreferenceFragmentArgs>()
    val args get() = navArgsLazy.value
    /**
     * Set when a failed channel update has forced the stored channel back to the default. The next
     * run of onGacsChannelChanged clears it and reports the error.
     */
    private var gacsUpdating = false


    /**
     * Sets the dialog's edit field to numeric input, matching the Long parse done by the TCP
     * connect delay handler.
     */
    private fun restrictTcpConnectDelayInput(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Same numeric restriction for the UDP connect delay. The two reconnect variants below do
     * likewise for their own fields.
     */
    private fun restrictUdpConnectDelayInput(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }

    private fun restrictTcpReConnectDelayInput(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }

    private fun restrictUdpReConnectDelayInput(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Decides, each time the screen is created, whether the refreshPolicy entry exists at all or
     * is wired to queue a PolicyRefreshWorker.
     */
    private fun configureRefreshPolicy() {
        // The policy refresh option is only kept when the MDM setup state is 2
        if (AndroidUtil.getMdmSetupState() != 2) {
            AppLog.info(logTag, "Refresh Policy pref removed")
            val policyPref: Preference? = findPreference("refreshPolicy")
            preferenceScreen.removePreference(policyPref)
        } else {
            AppLog.info(logTag, "Refresh Policy not removed")
            val policyPref: Preference? = findPreference("refreshPolicy")
            policyPref?.setOnPreferenceClickListener {
                AppLog.info(logTag, "Refresh Policy clicked")
                val policyRefreshWorker = OneTimeWorkRequest.Builder(PolicyRefreshWorker::class.java)
                    .build()
                // A unique work name with KEEP means repeated clicks do not queue a second refresh
                // while one is pending or running. With no attached context nothing is queued, but
                // the click still counts as handled.
                context?.let { WorkManager.getInstance(it).enqueueUniqueWork("PolicyRefreshWorker_TAG", ExistingWorkPolicy.KEEP, policyRefreshWorker) }
                // Returning true marks the click as consumed by this listener.
                true
            }
        }
    }

    /**
     * Posts an ongoing, auto-cancelling, high-importance notification on the "Settings" channel
     * whose full-screen intent is the given restart PendingIntent. The fixed id 0 means a second
     * post replaces the first.
     */
    @TargetApi(26)
    private fun showRestartNotification(intent: PendingIntent) {
        val notification = NotificationHelper()
        // The launcher colour is the background layer and the adaptive mipmap the foreground.
        // createIconBitmap rasterizes the result for the large icon.
        val adaptiveIconDrawable = AdaptiveIconDrawable(resources.getDrawable(com.pelvaro.clmsdk.R.color.launcher), resources.getDrawable(R.mipmap.ic_adaptive))
        // The channel is created under the same id that the builder below uses, before the
        // notification is built.
        notification.createChannel(requireActivity().baseContext, "Settings", NotificationManager.IMPORTANCE_HIGH)
        notification.builder(requireActivity().baseContext, "Settings").apply {
            setSmallIcon(R.drawable.ic_notification_small)
            setAutoCancel(true)
            color = resources.getColor(com.pelvaro.clmsdk.R.color.launcher)
            setLargeIcon(createIconBitmap(adaptiveIconDrawable))
            setContentTitle(getString(R.string.notificationContentTitle))
            setContentText(getString(R.string.notificationContentText))
            setCategory(NotificationCompat.CATEGORY_CALL)
            // A full-screen intent lets the system either launch SplashActivity directly or show
            // the notification prominently, so the user can restart from it after the app has
            // exited.
            setFullScreenIntent(intent, true)
            setOngoing(true)
        }.also { notification ->
            val notificationManager = requireActivity().baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as
                    NotificationManager
            notificationManager.notify(0, notification.build())
        }
    }

    /**
     * The texts and the restart path both depend on KeyboardDisplayPreferences.isFeatureEnabled().
     * When it is true: OK/Cancel buttons and a notification. Otherwise: restart now/later buttons
     * and an alarm that relaunches SplashActivity.
     */
    private fun showRestartDialog(item: DefaultBoolean) {
        AlertDialog.Builder(activity).apply {
            val titleText = R.string.restartDialogHeading
            val isAndroidQAndAbove = KeyboardDisplayPreferences.isFeatureEnabled()
            val msgText = if (isAndroidQAndAbove) R.string.restartDialogDesc_AndroidQAndAbove else R.string.restartDialogDesc
            val positiveBtnText = if (isAndroidQAndAbove) android.R.string.ok else R.string.restartNow
            val negativeBtnText = if (isAndroidQAndAbove) android.R.string.cancel else R.string.restartLater
            setTitle(titleText)
            setMessage(msgText)
            setPositiveButton(positiveBtnText) { _, _ ->
                val enabledIntent = Intent(activity, SplashActivity::class.java)
                // PendingIntents are matched by intent plus request code, so a random code keeps
                // this one distinct from earlier restart intents for the same activity.
                val restartReqCode = HdxUtil.nextRandomInt()
                if (KeyboardDisplayPreferences.isFeatureEnabled()) {
                    val pendingIntent = PendingIntent.getActivity(requireActivity().baseContext, restartReqCode, enabledIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    showRestartNotification(pendingIntent)
                } else {
                    val pendingIntent =
                        PendingIntent.getActivity(requireActivity().baseContext, restartReqCode, enabledIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                    val alarmMgr: AlarmManager = requireActivity().baseContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // The alarm fires 100 ms later on the wall clock, which is after the exitApp
                    // call below has started.
                    alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
                }
                // Runs on both branches. The relaunch depends entirely on the notification or
                // alarm scheduled just above.
                AndroidUtil.exitApp(requireActivity())
            }
            setNegativeButton(negativeBtnText) { dialog, _ ->
                dialog.dismiss()
            }
            val restartDialog = create()
            restartDialog.show()
            // Change the font colors
            var positiveButton = restartDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            var negativeButton = restartDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            positiveButton.setTextColor(resources.getColor(R.color.workspace_blue_ui))
            positiveButton.transformationMethod = null
            negativeButton.setTextColor(resources.getColor(R.color.workspace_blue_ui))
            negativeButton.transformationMethod = null
        }
    }

    /**
     * Each checkbox handler converts the checked state with
     * KeyboardDisplayPreferences.toDefaultBoolean and stores it under its own SettingType.
     */
    private fun onLegacyStoreAccessChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.AllowLegacyStoreAccess, value)
    }

    private fun onAskBeforeExitingChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.AskBeforeExiting, value)
    }

    private fun onClientNameChanged(item: EditTextPreference) {
        // Null or empty text is stored as the empty string, and the summary is set to that same
        // value.
        val value = if (TextUtils.isEmpty(item.text)) "" else item.text
        mPreferencePresenter.setStringSetting(SettingType.clientName, value)
        item.summary = value
    }

    private fun onClipboardAccessChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.ClipboardSetting, value)
    }

    /**
     * Writing both keys matters: onCreatePreferences later rebuilds EDTSetting from UserEDTSetting
     * whenever the screen is not opened from the store screens.
     */
    private fun onEdtSettingChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.EDTSetting, value)
        mPreferencePresenter.setEnumSetting(SettingType.UserEDTSetting, value)
    }

    private fun onEdtStackParametersChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.EDTStackParameters, value)
    }

    private fun onKeepDisplayOnChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.KeepDisplayOn, value)
    }

    /**
     * Matching ignores case. For example "LANDSCAPE" matches the landscape string and stores
     * ORIENTATION_LANDSCAPE. A value matching neither string keeps ORIENTATION_AUTO.
     */
    private fun onOrientationChanged(newValue: String, item: ListPreference) {
        var orientationValue = OrientationSetting.ORIENTATION_AUTO

        if (resources.getString(R.string.landscapeOrientation).equals(newValue, ignoreCase = true))
            orientationValue = OrientationSetting.ORIENTATION_LANDSCAPE
        else if (resources.getString(R.string.portraitOrientation).equals(newValue, ignoreCase = true))
            orientationValue = OrientationSetting.ORIENTATION_PORTRAIT

        mPreferencePresenter.setEnumSetting(SettingType.OrientationSetting, orientationValue)
        // The summary shows the raw list value, not the stored enum.
        item.summary = newValue
    }

    private fun onParallelConnectChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.parallelConnect, value)
    }

    private fun onRtmeAccessChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.RTMEAccess, value)
    }

    private fun onStrictCertificateValidationChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.StrictCertificateValidation, value)
    }

    private fun onTcpConnectDelayChanged(item: EditTextPreference) {
        // Empty text maps to 0, anything else is parsed as a Long. For example, "15" is stored as
        // 15 and the summary reads "15 seconds".
        val value = if (TextUtils.isEmpty(item.text)) 0L else item.text.toLong()
        mPreferencePresenter.setLongSetting(SettingType.tcpConnectDelaySetting, value)
        item.summary = "$value seconds"
    }

    private fun onTcpReConnectDelayChanged(item: EditTextPreference) {
        // Same conversion as the connect delay, stored under the TCP reconnect key. The two UDP
        // handlers below differ only in the key.
        val value = if (TextUtils.isEmpty(item.text)) 0L else item.text.toLong()
        mPreferencePresenter.setLongSetting(SettingType.tcpReConnectDelaySetting, value)
        item.summary = "$value seconds"
    }

    private fun onUdpConnectDelayChanged(item: EditTextPreference) {
        val value = if (TextUtils.isEmpty(item.text)) 0L else item.text.toLong()
        mPreferencePresenter.setLongSetting(SettingType.udpConnectDelaySetting, value)
        item.summary = "$value seconds"
    }

    private fun onUdpReConnectDelayChanged(item: EditTextPreference) {
        val value = if (TextUtils.isEmpty(item.text)) 0L else item.text.toLong()
        mPreferencePresenter.setLongSetting(SettingType.udpReConnectDelaySetting, value)
        item.summary = "$value seconds"
    }

    /**
     * The value is saved before the dialog opens, so it persists whether the user restarts now,
     * later, or cancels.
     */
    private fun onUsageStatsChanged(item: Preference) {
        val value = KeyboardDisplayPreferences.toDefaultBoolean(item)
        mPreferencePresenter.setEnumSetting(SettingType.UsageStats, value)

        showRestartDialog(value)
    }

    /**
     * Rasterizes the drawable at its intrinsic size into an ARGB_8888 bitmap. The bounds must be
     * set to the whole canvas, because a drawable with empty bounds draws nothing.
     */
    private fun createIconBitmap(icon: AdaptiveIconDrawable): Bitmap {
        val bmp = Bitmap.createBitmap(
            icon.intrinsicWidth,
            icon.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bmp)
        icon.setBounds(0, 0, canvas.width, canvas.height)
        icon.draw(canvas)
        return bmp
    }

    // Applies the selected GACS channel and refreshes the preference screen.
    fun onGacsChannelChanged(item: ListPreference, context: Context) {
        // Launched in the view lifecycle scope, so the coroutine is cancelled if the view is
        // destroyed. Progress stays visible until the last step or the early return.
        viewLifecycleOwner.lifecycleScope.launch {
            setProgressVisible(true)
            val configUrls = getConfigUri()
            AppLog.info(logTag, "GACS stores size:${configUrls.size}")
            // With no configured store URL there is nothing to update, so the progress indicator
            // is hidden before returning.
            if (configUrls.isEmpty()) { setProgressVisible(false); return@launch }
            // Only the first store URI is sent for update. Any further stores in the list are not
            // touched.
            val url = configUrls[0].toString()
            // Suspends until ConfigUpdateCallback resumes with the update's success flag.
            val status = updateConfig(context, url)
            AppLog.info(logTag, "current Pref ${item.value}")
            // True only on the pass re-entered after a failed update reset the stored channel. The
            // item is detached and re-added to the screen, and the hosting activity shows the GACS
            // error.
            if (isGacsUpdating()) {
                setGacsUpdating(false)
                preferenceScreen.removePreference(item)
                preferenceScreen.addPreference(item)
                if (activity is PreferencesActivity) {
                    (activity as PreferencesActivity).notifyCallbackStart(getString(R.string.gacs_error_title), getString(R.string.gacs_error_txt))
                }
            }
            // Failure with a non-default channel sets the flag and commits the default value. That
            // commit notifies the registered change listener for gacsChannelKey, so this method
            // runs again and reaches the error branch above. Success, or any result on the default
            // channel, refreshes the screen instead.
            if (!status && !getString(R.string.channeldefault).equals(item.value, ignoreCase = true)) {
                setGacsUpdating(true)
                context.let { PreferenceManager.getDefaultSharedPreferences(it).edit().putString("gacsChannelKey", getString(R.string.channeldefault)).commit() }
            } else {
                if (activity is PreferencesActivity) {
                    (activity as PreferencesActivity).subscribeDisabledKeys()
                    (activity as PreferencesActivity).setPreferenceScreen(preferenceScreen)
                }
                // The count is read once before the loop. Each pass removes the preference at
                // index i and adds it back to the screen.
                val prefGroup = preferenceScreen as PreferenceGroup
                val prefGroupCount = prefGroup.preferenceCount

                if (0 < prefGroupCount) {
                    // Remove and re-add each preference of the screen
                    for (i in 0 until prefGroupCount) {
                        val pref = prefGroup.getPreference(i)
                        preferenceScreen.removePreference(pref)
                        preferenceScreen.addPreference(pref)
                    }
                }
            }
            // Reached on every path except the empty-URI return, which hides progress itself.
            setProgressVisible(false)
        }
    }

    /**
     * Written both by the failure branch and by the re-entered pass of onGacsChannelChanged.
     */
    fun setGacsUpdating(value: Boolean) {
        this.gacsUpdating = value
    }

    /**
     * Does nothing when the fragment is not hosted by PreferencesActivity.
     */
    fun setProgressVisible(isVisible: Boolean) {
        if (activity is PreferencesActivity) (activity as PreferencesActivity).setProgress(isVisible, true)
    }

    /**
     * Reads the store URIs on the IO dispatcher, then returns to the caller's dispatcher with the
     * list.
     */
    suspend fun getConfigUri(): List<URI> = withContext(Dispatchers.IO) {
        fetchConfigUris()
    }

    /**
     * Bridges the callback API into a suspend call. The callback must resume exactly once: if it
     * never fires, onGacsChannelChanged stays suspended with progress showing, and a second resume
     * throws IllegalStateException.
     */
    suspend fun updateConfig(context: Context, url: String): Boolean = suspendCoroutine { continuation ->
        val provider = PlatformServicesProviderImpl.newInstance(context)
        val service = ServiceFactory.getService(provider, ServiceLocator.getWorkflow())
        service.updateConfiguration(context, url, ConfigUpdateCallback(continuation), true)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The XML must be inflated first, because every findPreference call below depends on it.
        addPreferencesFromResource(R.xml.advanced_preferences)
        // Must be set before any removal below writes settings, and before the change listener is
        // registered in onResume.
        mPreferencePresenter = ReceiverModule.getSharedPreferencesPresenter()

        // Gives the hosting activity this screen. onGacsChannelChanged passes it again after a
        // successful update.
        if (activity is PreferencesActivity)
            (activity as PreferencesActivity).setPreferenceScreen(preferenceScreen)

        var edtSettingPref: CheckBoxPreference? = findPreference("edtSetting")
        var edtStackParametersPref: CheckBoxPreference? = findPreference("edtStackParameters")
        var autoUsbPref: CheckBoxPreference? = findPreference("autoUSB")

        // From the add-store or store-list flows, the EDT and auto-USB entries are always removed.
        // Otherwise each one is kept or removed per store.
        if (args.isLaunchedFromAddStoreActivity || args.isLaunchedFromStoreListActivity) {
            if (edtSettingPref != null) {
                preferenceScreen.removePreference(edtSettingPref)
                preferenceScreen.removePreference(edtStackParametersPref)
            }
            if (autoUsbPref != null) {
                preferenceScreen.removePreference(autoUsbPref)
            }
        } else {
            val userEDTSetting = mPreferencePresenter.getIntSetting(SettingType.UserEDTSetting)
            // Rebuilds EDTSetting from the user's own choice: a stored 1 becomes True, any other
            // value False.
            mPreferencePresenter.setEnumSetting(SettingType.EDTSetting, DefaultBoolean.valueOf(if (userEDTSetting == 1) "True" else "False"))

            // The stack-parameter entry is hidden per store by its feature flag, independently of
            // the EDT checkbox.
            val hideEdtStackParamKey: Boolean = FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_8243_hide_edt_stack_params, args.storeId)
            if (hideEdtStackParamKey && edtStackParametersPref != null) preferenceScreen.removePreference(edtStackParametersPref)

            // Remove the Auto USB redirection setting when it is not enabled for this store
            if (!ReceiverHelper.isAutoUsbEnabled(activity, args.storeId) && autoUsbPref != null)
                preferenceScreen.removePreference(autoUsbPref)
        }

        // RTME is kept only if its flag is on for this store and the x86 support check passes.
        // Otherwise the stored value is forced to False before the entry is removed.
        if (!FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_embeddedRTME, args.storeId) || !KeyboardDisplayPreferences.isX86Supported(requireActivity().applicationContext)) {
            AppLog.debug("RTME disabled", "Remove RTME from settings")
            val rtmePref = findPreference<CheckBoxPreference>("RTMEAccess")
            // RTME is not available, so store it as False.
            mPreferencePresenter.setEnumSetting(SettingType.RTMEAccess, DefaultBoolean.False)
            if (rtmePref != null)
                preferenceScreen.removePreference(rtmePref)
        }

        // In the EU region, usage stats are forced off in storage and in the checkbox, then the
        // entry is removed.
        if (AndroidUtil.isEuropeanUnionRegion()) {
            val usageStatsOption = preferenceManager.findPreference<CheckBoxPreference>("usageStats")
            mPreferencePresenter.setEnumSetting(SettingType.UsageStats, DefaultBoolean.False)
            if (usageStatsOption != null) usageStatsOption.isChecked = false
            preferenceScreen.removePreference(usageStatsOption)
        }
        // Once true, the client-name setting is never recomputed. While false, the feature flag is
        // re-read on every creation and its result stored.
        var clientNameBooleanValue = mPreferencePresenter.getBooleanSetting(SettingType.clientNameSetting)
        if (!clientNameBooleanValue) {
            clientNameBooleanValue = FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_9899_maruti_client_name, args.storeId)
            mPreferencePresenter.setBooleanSetting(SettingType.clientNameSetting, clientNameBooleanValue)
        }

        val clientNamePref = preferenceManager.findPreference<EditTextPreference?>("clientName")
        // When enabled, the summary shows the stored client name. Otherwise the entry is removed.
        if (clientNameBooleanValue) clientNamePref?.summary = mPreferencePresenter.getStringSetting(SettingType.clientName) else preferenceScreen.removePreference(clientNamePref)

        val tcpConnectDelayPref = preferenceManager.findPreference<EditTextPreference>("tcpConnectDelaySetting")
        val udpConnectDelayPref = preferenceManager.findPreference<EditTextPreference>("udpConnectDelaySetting")
        val tcpReConnectDelayPref = preferenceManager.findPreference<EditTextPreference>("tcpReConnectDelaySetting")
        val udpReConnectDelayPref = preferenceManager.findPreference<EditTextPreference>("udpReConnectDelaySetting")
        val parallelConnectPref = preferenceManager.findPreference<CheckBoxPreference>("parallelConnect")

        // When the AndroidUtil channel check passes, the four delay fields stay visible with
        // numeric editors. Otherwise they and parallel connect are removed.
        if (AndroidUtil.isBaiduChannel()) {
            // Summaries are seeded from the current stored text. Later updates come from the delay
            // handlers.
            tcpConnectDelayPref?.summary = "${tcpConnectDelayPref?.text} seconds"
            tcpConnectDelayPref?.setOnBindEditTextListener {
                restrictTcpConnectDelayInput(it)
            }
            udpConnectDelayPref?.summary = "${udpConnectDelayPref?.text} seconds"
            udpConnectDelayPref?.setOnBindEditTextListener {
                restrictUdpConnectDelayInput(it)
            }
            tcpReConnectDelayPref?.summary = "${tcpReConnectDelayPref?.text} seconds"
            tcpReConnectDelayPref?.setOnBindEditTextListener {
                restrictTcpReConnectDelayInput(it)
            }
            udpReConnectDelayPref?.summary = "${udpReConnectDelayPref?.text} seconds"
            udpReConnectDelayPref?.setOnBindEditTextListener {
                restrictUdpReConnectDelayInput(it)
            }
        } else {
            preferenceScreen.removePreference(tcpConnectDelayPref)
            preferenceScreen.removePreference(udpConnectDelayPref)
            preferenceScreen.removePreference(tcpReConnectDelayPref)
            preferenceScreen.removePreference(udpReConnectDelayPref)
            preferenceScreen.removePreference(parallelConnectPref)
        }

        configureRefreshPolicy()
        // The GACS channel list is kept only when its flag is on for this store.
        if (!FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_10031_gacs_channel, args.storeId)) {
            val item = preferenceManager.findPreference<ListPreference>("gacsChannelKey")
            preferenceScreen.removePreference(item)
        }
    }

    /**
     * Unregistering here means changes made while the fragment is paused never reach the handlers.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Registration lasts only while the fragment is resumed. The re-entry that
        // onGacsChannelChanged relies on after committing the default channel needs it.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String) {
        // Keys without a preference on this screen give null. No type branch then matches, and
        // only the tracking and marking run.
        val item = preferenceScreen.findPreference<Preference>(key)

        KeyboardDisplayPreferences.trackPreferenceClick(item)
                // Every changed key is marked, including the default channel committed by
                // onGacsChannelChanged itself.
                mPreferencePresenter.markPreferenceAsModified(key)

        // Dispatch goes by preference type first, then by key. A key under the wrong type, or not
        // listed, is ignored.
        if (item is CheckBoxPreference) {
            when (key) {
                "usageStats" -> onUsageStatsChanged(item)
                "clipboardAccess" -> onClipboardAccessChanged(item)
                "parallelConnect" -> onParallelConnectChanged(item)
                "autoUSB" -> mPreferencePresenter.setEnumSetting(SettingType.AutoUsbRedirection, KeyboardDisplayPreferences.toDefaultBoolean(item))
                "allowlegacystoreaccess" -> onLegacyStoreAccessChanged(item)
                "RTMEAccess" -> onRtmeAccessChanged(item)
                "edtStackParameters" -> onEdtStackParametersChanged(item)
                "askBeforeExiting" -> onAskBeforeExitingChanged(item)
                "keepscreenOnKey" -> onKeepDisplayOnChanged(item)
                "strictcertificatevalidation" -> onStrictCertificateValidationChanged(item)
                "DisableChannelMonitoringWarnings" -> mPreferencePresenter.setEnumSetting(SettingType.DisableChannelMonitoringWarnings, KeyboardDisplayPreferences.toDefaultBoolean(item))
                "edtSetting" -> onEdtSettingChanged(item)
                else -> {
                }
            }
        } else if (item is ListPreference) {
            val newVal = item.value
            when (key) {
                "displayOrientationKey" -> onOrientationChanged(newVal, item)
                "gacsChannelKey" -> {
                    AppLog.info(logTag, "GACS channel changed $newVal")
                    // The application context is used for the update, not the fragment's.
                    val context: Context = CitrixApplication.getAppContext()
                    onGacsChannelChanged(item, context)
                }
            }
        } else if (item is EditTextPreference) {
            when (key) {
                "tcpReConnectDelaySetting" -> onTcpReConnectDelayChanged(item)
                "tcpConnectDelaySetting" -> onTcpConnectDelayChanged(item)
                "udpReConnectDelaySetting" -> onUdpReConnectDelayChanged(item)
                "udpConnectDelaySetting" -> onUdpConnectDelayChanged(item)
                "clientName" -> onClientNameChanged(item)
            }
        }
    }

    fun isGacsUpdating(): Boolean {
        return gacsUpdating
    }

    /** The URLs of the stores added, whose configuration the GACS channel applies to. */
    private fun fetchConfigUris(): List<URI> = StoreRepositoryImpl.getInstance().storeUris
}

/** Resumes the waiting updateConfig call once with whether the configuration update succeeded. */
private class ConfigUpdateCallback(private val continuation: Continuation<Boolean>) : Consumer<ConfigurationUpdateResult> {
    /**
     * Only the success flag is passed on. Each continuation may be resumed just once.
     */
    override fun accept(result: ConfigurationUpdateResult) {
        continuation.resume(result.isSuccess)
    }
}
