/*
 * Routes a store page's requests to install or launch mobile apps and to enrol the device, and
 * reports each outcome back through presenter.view callbacks keyed by the page's callback id.
 * Setup state and profile mode read from presenter.downloadManager pick the path. routeAppLaunch
 * may hand the launch back to the page; otherwise launchStoreApp splits into the install chain
 * (installMamApp, installApp, reportInstallResult) or the launch chain (launchApp,
 * installOrLaunchApp). The SDK and SSO helper built in init serve coroutines on a private
 * Main-dispatched supervisor scope, which runs device check-in and enrolment-token fetches until
 * cancelScope stops them. Check-in is rate-limited by an elapsed-realtime stamp kept in
 * preferences.
 */
package com.pelvaro.client.Receiver.presenters

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import com.pelvaro.client.Receiver.XMHelper.XMAdapter.InstallAppResult
import com.pelvaro.client.Receiver.mdm.AmHttpExecutor
import com.pelvaro.client.Receiver.mdm.MdmLogger
import com.pelvaro.client.Receiver.mdm.SSOHelper
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.DeviceCheckInResult
import com.pelvaro.mdm.api.MdmSdk
import com.pelvaro.mdm.api.MdmSdkFactory
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode
import com.pelvaro.mdm.api.models.EnrollmentTokens
import analytics.AnalyticsTracker
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MobileAppController(private val context: Context, val presenter: BrowserPresenter, storeWrapper: IStoreRepository.StoreInput): CoroutineScope{
    /**
     * Built from the overridden coroutineContext, so its coroutines run on Dispatchers.Main. The
     * SupervisorJob keeps one failed child, such as a check-in, from cancelling the others or the
     * scope.
     */
    private val scope = CoroutineScope(coroutineContext + SupervisorJob())

    /**
     * Both stay unset when the application context is null, and reading either then throws
     * UninitializedPropertyAccessException. Every SDK path therefore needs init to have set them.
     */
    lateinit var mdmSdk: MdmSdk
    lateinit var  ssoHelper : SSOHelper

    init {
        val handler = LoggingExceptionHandler(CoroutineExceptionHandler)
        val store = storeWrapper.store
        val hostName = store.storeName ?: ""
        val executor = AmHttpExecutor(store)

        if (context.applicationContext != null) {
            mdmSdk = MdmSdkFactory().createMdmSdk(context, buildUrl(hostName), executor,
                MdmLogger
            )
            ssoHelper = SSOHelper(mdmSdk)
         }
    }

    /**
     * This getter has no backing field, so scope can read it during construction, before init
     * runs.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    fun ensureDeviceCheckIn() {
        // Check-in is attempted only in the WORK profile mode; startDeviceCheckIn adds its own
        // setup-state and time checks.
        if (presenter.downloadManager.enterpriseProfileMode == AndroidEnterpriseProfileMode.WORK) {
            startDeviceCheckIn()
        }
    }

    internal suspend fun clearAMLData(){
        // Runs the cleanup block on the IO dispatcher and suspends the caller until it finishes.
        withContext(Dispatchers.IO, CleanAMLDatabaseBlock())
    }

    private fun buildUrl(hostName: String) : URL {
        return if(!hostName.startsWith("http://", ignoreCase = true) && !hostName.startsWith("https://", ignoreCase = true)) {
                    URL("https://" + hostName)
        } else { URL(hostName) }
    }

    /** The page's install of a mobile app ended: its state goes back under the callback id. */
    fun handleInstallResult(callbackid: String, installed: Boolean, isLaunchResource: Boolean) {
        presenter.view.notifyInstallState(callbackid, installed, isLaunchResource)
    }

    fun sendInstallCallback(callbackid: String, hasError: Boolean, isLaunchResource: Boolean) {
        // fetchEnrollmentToken passes isInstallApp here as hasError. A failed enrolment therefore
        // reports RESULT_ERROR to an install request but a not-installed state to a launch
        // request.
        if (hasError) {
            presenter.view.notifyInstallResult(callbackid, InstallAppResult.RESULT_ERROR)
        } else {
            presenter.view.notifyInstallState(callbackid, false, isLaunchResource)
        }
    }

    fun routeAppLaunch(isInstallApp: Boolean, storeAppId: String, resource: Resource, callbackid: String, title: String?, isLaunchResource: Boolean) {
        val mode = presenter.downloadManager.enterpriseProfileMode
        println("Mode:"+mode)
        val isProfileReady = presenter.downloadManager.preferenceHelper.getBoolean("enrolmentProfileStatus",false)
        val workProfileAllowed = presenter.downloadManager.preferenceHelper.getBoolean("isWorkProfileAllowed",false)
        // The launch goes back to the page through notifyLaunchState only when the presenter can
        // go forward, the mode is PERSONAL and both stored flags are true. Any false condition,
        // including an absent flag read as false, runs launchStoreApp instead.
        if(presenter.canGoForward() && mode == AndroidEnterpriseProfileMode.PERSONAL && isProfileReady && workProfileAllowed){
            presenter.view.notifyLaunchState(callbackid, isInstallApp, isLaunchResource)
        } else {
            launchStoreApp(isInstallApp, storeAppId, resource, callbackid, title, isLaunchResource)
        }
    }

    fun launchStoreApp(isInstallApp: Boolean, storeAppId: String, resource: Resource, callbackid: String, title: String?, isLaunchResource: Boolean) {
        if (isInstallApp) {
            // title is required for installs; a null title throws NullPointerException before
            // anything is installed.
            reportInstallResult(installMamApp(storeAppId, title!!, callbackid, resource), callbackid)
        } else{
            launchApp(storeAppId, resource, callbackid, isLaunchResource)
        }
    }

    private fun reportInstallResult(status: Int, callbackId: String) {
        var result=InstallAppResult.RESULT_ERROR
        // Status 0 maps to success, the USER_CANCELLED ordinal maps to cancelled, and anything
        // else, such as the -1 left when no link exists, maps to error.
        if(status == 0) result = InstallAppResult.RESULT_SUCCESS
        else if(status==InstallAppResult.USER_CANCELLED.ordinal) result = InstallAppResult.USER_CANCELLED
        presenter.view.notifyInstallResult(callbackId, result)
    }

    private fun installMamApp(storeAppId: String, title: String, callbackId: String, resource: Resource,): Int {
        // packageName is the title from the first occurrence of a fixed marker onward. With no
        // marker, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        val nameIndex = title.indexOf("Citrix")
        val packageName = title.substring(nameIndex)
        var status = -1
        // resource must be an SfResource, or the cast throws ClassCastException.
        val sfresource = resource as SfResource
        val mobileAppLinkUrl = sfresource.getMobileAppLinkUrl()
        // An empty link leaves status at -1, which reportInstallResult turns into an error.
        if(!TextUtils.isEmpty(mobileAppLinkUrl)) {
            // In setup state 2 no link install happens: the resource id is stored with setAppId
            // and success is returned at once.
            if (presenter.downloadManager.mdmSetupState == 2) {
                var resourceID = sfresource.mamAppId
                // mamAppId is preferred; mamBundleId is used only when it is null or empty.
                if (TextUtils.isEmpty(resourceID)) resourceID = sfresource.mamBundleId
                presenter.downloadManager.secureHubHelper.setAppId(context, resourceID)
                status = InstallAppResult.RESULT_SUCCESS.ordinal
            } else {
                status = installApp(
                    mobileAppLinkUrl,
                    packageName,
                    storeAppId,
                    callbackId
                )
            }
        }
        return status
    }

    private fun installOrLaunchApp(storeAppId: String, resource: Resource, callbackId: String, isLaunchResource: Boolean) {
        val sfResource = resource as SfResource
        var resourceID = sfResource.mamAppId
        if (TextUtils.isEmpty(resourceID))
            resourceID = sfResource.mamBundleId
        // An installed package is marked and reported as installed. Otherwise the store form is
        // submitted, not-installed is reported, and the id is stored with setAppId.
        if (presenter.downloadManager.secureHubHelper.isPackageInstalled(context, resourceID)) {
            AppLog.info(TAG, "App already installed:$resourceID")
            presenter.downloadManager.secureHubHelper.markInstalled(resourceID)
            // The analytics event is sent with the tracker's user id cleared to null.
            AnalyticsTracker.getInstance().setUserId(null)
            AnalyticsTracker.getInstance().trackEvent("Session_Information", "Session_Type", "XENMOBILE_APP")
            presenter.view.notifyInstallState(callbackId, true, isLaunchResource)
        } else {
            AppLog.info(TAG, "App not installed:$resourceID")
            presenter.submitForm(presenter.currentStoreID, storeAppId, callbackId)
            presenter.view.notifyInstallState(callbackId, false, isLaunchResource)
            presenter.downloadManager.secureHubHelper.setAppId(context, resourceID)
        }
    }

    class LoggingExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        /**
         * Logs the throwable under TAG and does nothing else.
         */
        override fun handleException(context: CoroutineContext, e: Throwable) {
            AppLog.error(TAG, "Unhandled exception caught " + e)
        }
    }

    /**
     * Returns false only when a stamp exists, is at or before timestamp, and is at most 24 whole
     * hours old. toHours truncates: with a stored 1000 and a timestamp of 1000 plus 24 h 59 min,
     * the difference counts as 24 and the check is skipped, while 25 h gives 25 and the check
     * runs.
     */
    fun shouldCheckIn(timestamp: Long): Boolean {
        val tempTimeStamp = presenter.downloadManager.preferenceHelper.getLong("deviceCheckIn", 0L)

        // A stored stamp of 0 means no check-in has succeeded yet, so the check always runs. The
        // stamp comes from elapsedRealtime, which restarts at boot, so after a reboot the
        // difference can be negative, and then the check runs again.
        if (tempTimeStamp != 0L && timestamp >= tempTimeStamp && TimeUnit.MILLISECONDS.toHours(timestamp - tempTimeStamp) <= 24) {
            AppLog.debug(TAG, "Device Check was triggered before")
            return false
        }

        return true
    }

    fun startDeviceCheckIn() {
        if (presenter.downloadManager.mdmSetupState == 2) {
            // elapsedRealtime matches the clock of the stamp that shouldCheckIn compares against.
            val timeStamp = SystemClock.elapsedRealtime()
            if (shouldCheckIn(timeStamp)) {
                scope.launch(Dispatchers.Main) {
                    AppLog.debug(TAG, "Device Check is triggered")
                    val deviceCheckInResult = mdmSdk.deviceCheckIn()
                    // Only a Success stores a fresh stamp, so any other result keeps the old stamp
                    // and a later call tries again.
                    if (deviceCheckInResult is DeviceCheckInResult.Success) {
                        AppLog.debug(TAG, "Device Check succeeded!!")
                        presenter.downloadManager.preferenceHelper.putLong(
                            "deviceCheckIn",
                            SystemClock.elapsedRealtime()
                        )
                    }
                }
            }
        }
    }


    fun cancelScope(){
        // This cancels the jobs already started on the private scope; the scope stays usable, as
        // the presenter calls this when it only clears its work.
        scope.coroutineContext.cancelChildren()
    }

    fun fetchEnrollmentToken(callbackid: String, isInstallApp: Boolean, isLaunchResource: Boolean) {
        scope.launch(Dispatchers.Main) {
            presenter.view.showProgress()
            if(ssoHelper == null){
                ssoHelper = SSOHelper(mdmSdk)
            }
            //get SSO token
            val storeUrl = presenter.storeUrl
            // A null SSO token is passed on as an empty string rather than stopping the request.
            val ssoToken = ssoHelper.getSSOToken(storeUrl)
            val result = mdmSdk.getEnrollmentTokens(ssoToken ?: "")
            // Progress is hidden before branching, so both outcomes clear it.
            presenter.view.hideProgress()
            when (result) {
                is ApiResultFor.Success -> {
                    val enrolmentTokens : EnrollmentTokens? = result.value
                    presenter.downloadManager.sendDeviceEnrolment(presenter.currentStoreID, "AMAPI")
                    presenter.downloadManager.analytics.trackEvent("Device_Enrolment", "Enrolment", "AMAPI")
                    // Started as a child of this coroutine on Main, so it is dispatched rather
                    // than run inline, and cancelScope cancels it along with its parent.
                    launch(block = ClearAMLDataBlock(this@MobileAppController))
                    presenter.view.onEnrollmentTokens(enrolmentTokens)
                    // The flag is set only on success, after the tokens are handed to the view.
                    presenter.downloadManager.preferenceHelper.putBoolean(
                        "disableCWAOnPersonalProfile",true)
                }
                is ApiResultFor.Failure -> {
                    AppLog.info(TAG ,"Could not start enrollment due to error:" + result.exception.localizedMessage)
                    sendInstallCallback(callbackid, isInstallApp, isLaunchResource)
                }
            }
        }
    }

    fun launchApp(storeAppId: String, resource: Resource, callbackId: String, isLaunchResource: Boolean) {
        var launched = false
        // In setup state 2 the launch defers to installOrLaunchApp. Otherwise
        // setRefreshEnabled(true) must return true for a launch to be attempted.
        if (presenter.downloadManager.mdmSetupState == 2) {
            installOrLaunchApp(storeAppId, resource, callbackId, isLaunchResource)
        } else {
            val tag = resource.title
            if (presenter.setRefreshEnabled(true) ) {
                try {
                    // Launch Application
                    val resourceID = (resource as SfResource).mamAppId.takeUnless { TextUtils.isEmpty(it) } ?: resource.mamBundleId
                    presenter.downloadManager.secureHubHelper.markInstalled(resourceID)
                    launched = true
                    AppLog.info(TAG, "Mobile App launch for Application : " + resource.title + " succeded.")
                    presenter.view.reportLaunchResult(callbackId, storeAppId, resource, tag, launched, isLaunchResource)
                } catch (e: Exception) {
                    // The catch reports launched as it stood when the exception came, which is
                    // false if resolving or marking the id failed.
                    AppLog.error("XM Launch App", "Launch App for mobile app " + resource.title + " failed with error" + AppLog.getStackTrace(e))
                    presenter.view.reportLaunchResult(callbackId, storeAppId, resource, tag, launched, isLaunchResource)
                }
                // recordLaunch runs whether or not the try succeeded, but not when refresh could
                // not be enabled.
                presenter.recordLaunch(resource)
            } else {
                presenter.view.reportLaunchResult(callbackId, storeAppId, resource, tag, false, isLaunchResource)
            }
        }
    }

    fun installApp(mobileAppLinkUrl: String, appIdWithoutGUID: String, storeAppId: String, callbackid: String): Int {
        var result: Int
        // When refresh cannot be enabled, the install is treated as cancelled and the store form
        // is submitted instead.
        if (presenter.setRefreshEnabled(true)) {
            if (presenter.downloadManager.secureHubHelper.isSecureHubEnrolled(context) && presenter.downloadManager.secureHubHelper.isInstallAllowed(context)) {
                result = presenter.downloadManager.secureHubHelper.installAppFromLink(mobileAppLinkUrl, appIdWithoutGUID, context)
                AppLog.info(TAG, "Result of app install: $result")
                // A -2 from the link install triggers an online sign-in, and that call's result
                // replaces the install result returned to installMamApp.
                if (result == -2) {
                    AppLog.info(TAG, "Requesting online sign in.")
                    result = presenter.downloadManager.secureHubHelper.signInOnline(context)
                    AppLog.info(TAG, "Result of online sign in: $result")
                }
            } else {
                // Not being enrolled, or install not being allowed, is reported as a user
                // cancellation rather than an error.
                result = InstallAppResult.USER_CANCELLED.ordinal
                AppLog.info(TAG, "InstallApp: result = $result")
            }
        }
        else {
            result = InstallAppResult.USER_CANCELLED.ordinal
            presenter.submitForm(presenter.currentStoreID, storeAppId, callbackid)
            AppLog.info(TAG, "InstallApp: result = $result")
        }
        return result
    }

    companion object {
        /** Clears the auth library's data for the controller that fetched enrolment tokens. */
        suspend fun clearAMLDataForController(controller: MobileAppController) {
            controller.clearAMLData()
        }

        private const val TAG = "MobileAppController"
    }

}
