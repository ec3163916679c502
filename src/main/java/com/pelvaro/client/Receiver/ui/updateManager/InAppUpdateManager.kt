/*
 * Drives a flexible Google Play in-app update and reports its progress to one observer. initialize
 * creates a BehaviorSubject and requests AppUpdateInfo; the success callback then does one of
 * three things: it completes an update that is already downloaded, listens to a download in
 * progress, or checks whether an update is available against the version code saved in
 * preferences. Activities call showUpdatePrompt while the state is AVAILABLE, report the user's
 * choice through onUpdateAccepted or onUpdateCancelled, and call showDownloadedDialog once the
 * state is DOWNLOADED. Each outcome that ends the flow completes the subject, and reset returns
 * the manager to NOT_INITIALIZED so initialize can run again.
 */
package com.pelvaro.client.Receiver.ui.updateManager

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.IntentSender
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.common.Logger
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.gms.tasks.OnSuccessListener
import io.reactivex.observers.DisposableObserver
import io.reactivex.subjects.BehaviorSubject
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import analytics.AnalyticsTracker
import app.featureflag.FeatureFlags

class InAppUpdateManager : KoinComponent {

    private val analytics: AnalyticsTracker by inject()
    private val appConfig: FeatureFlags by inject()
    private val appUpdateManager: AppUpdateManager by inject()
    private val preferences: AppPreferences by inject(named("defaultSharedPreference"))
    private val logger: Logger by inject()

    /**
     * Created only in initialize, so until then every safe-call onNext and onComplete does nothing
     * and subscribe returns null; a BehaviorSubject replays the latest state to a late subscriber.
     */
    private var stateSubject: BehaviorSubject<AppUpdateState>? = null
    /**
     * Set by the success callback and cleared by reset; onUpdateAccepted and onUpdateCancelled
     * dereference it, so they must only be called after the info has arrived.
     */
    private var appUpdateInfo: AppUpdateInfo? = null
    /**
     * Holds the result of startUpdateFlowForResult, so the Play prompt is launched at most once
     * per initialization until reset clears it.
     */
    private var isUserNotifiedAboutUpdate = false
    private val tag = "InAppUpdateManager"
    private var updateState = AppUpdateState.NOT_INITIALIZED
    /**
     * Kept in memory only, so the first downloaded dialog after reset ignores the stored
     * timestamp; later dialogs wait for the interval.
     */
    private var dialogShown = false
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an Int.
     */
    private val dialogIntervalMillis = 24 * 60 * 60 * 1000

    /**
     * Both listeners are stored as fields so the same instance passed to registerListener can
     * later be passed to unregisterListener.
     */
    private val installStateListener = InstallStateUpdatedListener { installState: InstallState -> handleInstallState(installState) }
    private val appUpdateInfoListener = OnSuccessListener { appUpdateInfo: AppUpdateInfo -> handleAppUpdateInfo(appUpdateInfo) }

    enum class AppUpdateState {
        NOT_INITIALIZED,
        INITIALIZED,
        AVAILABLE,
        NOT_AVAILABLE,
        DOWNLOADING,
        DOWNLOADED,
        FAILED,
        CANCELLED
    }

    /**
     * Both the feature flag and the Koin-provided production flag must be true, otherwise
     * initialize refuses to start.
     */
    fun isInAppUpdateEnabled(): Boolean {
        val isProductionBuild = getKoin().get<Boolean>(named("isProductionBuild"))
        return appConfig.isFeatureEnabled() && isProductionBuild
    }

    private fun sendUpdateSuccessEvent() {
        analytics.trackEvent("App_Update", hashMapOf(Pair("Action_App_Update", "Successful")))
    }

    /**
     * A default of -1 means that when nothing is saved, any version counts as newer. Example:
     * saved 120 and available 121 gives true, but once 121 is saved by accepting or cancelling,
     * the same version is no longer offered.
     */
    private fun isNewerVersionAvailable(appUpdateInfo: AppUpdateInfo): Boolean {
        val savedVersion = preferences.getInt(PreferenceLastUpdateVersion, -1)
        logger.info(tag, "Last update version : $savedVersion, Available version : ${appUpdateInfo.availableVersionCode()}")
        return appUpdateInfo.availableVersionCode() > savedVersion
    }

    /**
     * Completion is terminal for this subject, so no further state reaches the observer until
     * initialize creates a new subject.
     */
    private fun stopSubscription() {
        logger.info(tag, "Stopping the subscription")
        stateSubject?.onComplete()
    }

    /**
     * Only DOWNLOADED, DOWNLOADING and FAILED are handled; other install statuses leave the state
     * untouched, and DOWNLOADING is recorded without being emitted.
     */
    private fun handleInstallState(installState: InstallState) {
        when {
            installState.installStatus() == InstallStatus.DOWNLOADED -> {
                logger.info(tag, "The update has been downloaded")
                updateState = AppUpdateState.DOWNLOADED
                stateSubject?.onNext(updateState)
                unregisterDownloadListener()
            }
            installState.installStatus() == InstallStatus.DOWNLOADING -> updateState = AppUpdateState.DOWNLOADING
            // A failure completes the subject without emitting FAILED, so observers see only the
            // completion.
            installState.installStatus() == InstallStatus.FAILED -> {
                logger.error(tag, "Download update failed, reason : ${installState.installErrorCode()}")
                updateState = AppUpdateState.FAILED
                unregisterDownloadListener()
                stopSubscription()
            }
        }
    }

    /**
     * Runs only from INITIALIZED, which handleAppUpdateInfo sets just before calling it, and only
     * once appUpdateInfo is present.
     */
    private fun checkUpdateAvailability() {
        if (updateState == AppUpdateState.INITIALIZED) {
            appUpdateInfo?.let {
                // The update must be available and also allowed as FLEXIBLE; otherwise the state
                // becomes NOT_AVAILABLE and the subject completes.
                if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    logger.info(tag, "Update is available")
                    if (isNewerVersionAvailable(appUpdateInfo!!)) {
                        updateState = AppUpdateState.AVAILABLE
                        stateSubject?.onNext(updateState)
                    } else {
                        logger.info(tag, "User has decided not to update to the current version. Setting state as CANCELLED")
                        updateState = AppUpdateState.CANCELLED
                        stopSubscription()
                    }
                } else {
                    logger.info(tag, "No update available")
                    updateState = AppUpdateState.NOT_AVAILABLE
                    stopSubscription()
                }
            }
        }
    }

    private fun registerDownloadListener() {
        logger.info(tag, "Registering the download state listener")
        appUpdateManager.registerListener(installStateListener)
    }

    private fun unregisterDownloadListener() {
        logger.info(tag, "Unregistering the download state listener")
        appUpdateManager.unregisterListener(installStateListener)
    }

    private fun handleAppUpdateInfo(appUpdateInfo: AppUpdateInfo) {
        this.appUpdateInfo = appUpdateInfo
        logger.info(tag, "Got success response in OnSuccessListener, Install status : ${appUpdateInfo.installStatus()}," +
                " Update availability status : ${appUpdateInfo.updateAvailability()}, Current installed versionCode : 2800842")
        when {
            // A download finished in an earlier session is installed at once through
            // completeUpdate, without showing the dialog.
            appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED -> {
                logger.warn(tag, "Update is already downloaded while initialising. Notifying the user")
                updateState = AppUpdateState.DOWNLOADED
                completeUpdate()
            }
            // The listener is registered so the later DOWNLOADED status reaches handleInstallState
            // and is emitted.
            appUpdateInfo.installStatus() == InstallStatus.DOWNLOADING -> {
                updateState = AppUpdateState.DOWNLOADING
                registerDownloadListener()
            }
            else -> {
                updateState = AppUpdateState.INITIALIZED
                checkUpdateAvailability()
            }
        }
    }

    fun showDownloadedDialog(activity: AppCompatActivity) {
        if (updateState == AppUpdateState.DOWNLOADED) {
            // Example: on the first call after reset dialogShown is false, so the dialog shows;
            // after that it shows again only when more than a day has passed since the saved
            // timestamp.
            if (!dialogShown || isDialogIntervalElapsed()) {
                logger.info(tag, "Showing update downloaded message to the user, Activity name : ${activity::class.simpleName}")
                // The timestamp is saved before the dialog is built, so the interval counts from
                // this display.
                saveDialogShownDate()
                // with returns the value of show(), the AlertDialog itself, so its buttons can be
                // restyled; the buttons exist only after the dialog is shown.
                val dialog: AlertDialog? = with(AlertDialog.Builder(activity)) {
                    setTitle(activity.getString(R.string.download_complete))
                    setMessage(activity.getString(R.string.update_download_msg))
                    setPositiveButton(activity.getString(R.string.update_restart)) { dialog, _ ->
                        onRestartClicked(dialog)
                    }
                    setNegativeButton(activity.getString(R.string.update_later)) { dialog, _ ->
                        onLaterClicked(dialog)
                    }
                    show()
                }
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isAllCaps = false
                dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isAllCaps = false
                dialogShown = true
            }
        }
    }

    private fun onRestartClicked(dialog: DialogInterface) {
        completeUpdate()
    }

    private fun onLaterClicked(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * When nothing is saved, the default of -1 makes the difference huge, so the result is true.
     * Example: shown at t and checked at t + 90,000,000 gives 90,000,000 > 86,400,000, so the
     * result is true.
     */
    fun isDialogIntervalElapsed(): Boolean {
        val lastDialogShownDate = preferences.getLong("lastDateUpdatedDialogShown", -1L)
        return currentTimeMillis() - lastDialogShownDate > dialogIntervalMillis
    }

    fun currentTimeMillis() = System.currentTimeMillis()

    private fun saveDialogShownDate() {
        preferences.putLong("lastDateUpdatedDialogShown", currentTimeMillis())
    }

    fun showUpdatePrompt(activity: AppCompatActivity) {
        // The prompt needs the AVAILABLE state, the fetched info, and no earlier successful launch
        // in this initialization.
        if (updateState == AppUpdateState.AVAILABLE && appUpdateInfo != null && !isUserNotifiedAboutUpdate) {
            try {
                // 781 is the request code delivered back to the activity
                isUserNotifiedAboutUpdate = appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo!!,
                    AppUpdateType.FLEXIBLE,
                    activity,
                    781
                )
                logger.info(tag, "Showing update prompt to the user, isUserNotifiedAboutUpdate : $isUserNotifiedAboutUpdate, " +
                        "Activity name : ${activity::class.simpleName}")
            } catch (e: IntentSender.SendIntentException) {
                // The flag is not updated on this path, so a later call can try the prompt again.
                logger.error(tag, "Got IntentSender.SendIntentException ${e.message}")
            }
        }
    }

    /**
     * The analytics event is sent before the install is triggered, and the subject completes
     * afterwards; the restart button and an already downloaded update both arrive here.
     */
    fun completeUpdate() {
        sendUpdateSuccessEvent()
        appUpdateManager.completeUpdate()
        stopSubscription()
    }

    /**
     * Subscribes only when a subject exists and has no observers, which gives a single observer;
     * otherwise it returns null. The BehaviorSubject hands the current state to the new observer
     * at once.
     */
    fun subscribe(observer: DisposableObserver<AppUpdateState>): DisposableObserver<AppUpdateState>? {
        if (stateSubject?.hasObservers() == false) {
            return stateSubject?.subscribeWith(observer) as DisposableObserver<AppUpdateState>?
        }
        return null
    }

    /**
     * Registering the listener lets the later DOWNLOADED status be emitted; saving the available
     * version keeps the same version from being offered again after reset.
     */
    fun onUpdateAccepted(context: Context) {
        logger.info(tag, "User accepted to update the app")
        registerDownloadListener()
        saveLastUpdateVersion(appUpdateInfo!!)
        Toast.makeText(context, R.string.update_started, Toast.LENGTH_SHORT).show()
    }

    /**
     * Saving the version here makes isNewerVersionAvailable reject this version on the next
     * initialization, so a refused update is not prompted again.
     */
    fun onUpdateCancelled() {
        logger.info(tag, "User cancelled to update the app")
        updateState = AppUpdateState.CANCELLED
        stopSubscription()
        saveLastUpdateVersion(appUpdateInfo!!)
    }

    private fun saveLastUpdateVersion(appUpdateInfo: AppUpdateInfo) {
        preferences.putInt(PreferenceLastUpdateVersion, appUpdateInfo.availableVersionCode())
    }

    /**
     * Returns true only when the feature is enabled and the state is NOT_INITIALIZED, so repeated
     * calls return false until reset. The info arrives asynchronously, and only a success listener
     * is attached, so every state change comes from its callback.
     */
    fun initialize(): Boolean {
        var success: Boolean
        if (isInAppUpdateEnabled() && updateState == AppUpdateState.NOT_INITIALIZED) {
            logger.info(tag, "Initializing app update manager")
            stateSubject = BehaviorSubject.create()
            appUpdateManager.appUpdateInfo.addOnSuccessListener(appUpdateInfoListener)
            success = true
        } else {
            success = false
        }
        return success;
    }

    /**
     * Completes the current subject and clears the flags and info; a new subject is created only
     * on the next successful initialize.
     */
    fun reset() {
        logger.info(tag, "Resetting states")
        stopSubscription()
        isUserNotifiedAboutUpdate = false
        dialogShown = false
        updateState = AppUpdateState.NOT_INITIALIZED
        appUpdateInfo = null
    }

    companion object {
        /**
         * Preference key for the last available version code the user accepted or cancelled.
         */
        private const val PreferenceLastUpdateVersion = "PreferenceLastUpdateVersion"
    }
}
