/*
 * Links MdmSdk results to WelcomePresenter steps and to SSO token storage in AuthSDK. getNSConfig
 * fetches the enrollment profile and passes its gateway server, converted to a
 * GatewayConfiguration or null, to initMamSdk. retrieveSsoSecret fetches a secret, stores it
 * through setSSOToken, and then calls fetchMamPrerequisites whether or not the fetch worked. Both
 * run in GlobalScope on the main dispatcher, so they are not tied to any lifecycle, and the
 * AuthSDK calls move to the IO dispatcher.
 */
package com.pelvaro.client.Receiver.mdm

import analytics.AnalyticsTracker
import com.pelvaro.client.Receiver.presenters.WelcomePresenter
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.MdmSdk
import com.pelvaro.mdm.api.models.EnrollmentProfile
import com.pelvaro.sdk.appcore.model.GatewayAuthType
import com.pelvaro.sdk.appcore.model.GatewayConfiguration
import com.pelvaro.sdk.auth.api.AuthSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "SSOHelper"

class SSOHelper(val mdmSdk: MdmSdk) {

    fun getNSConfig(presenter: WelcomePresenter, userName: String?, store: StoreFrontStore) {
        // Launching on Main means presenter callbacks run on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            AppLog.debug(TAG, "Fetching getNSConfig..")
            val result = mdmSdk.getEnrollmentProfileForUser()
            if (result is ApiResultFor.Success) {
                println("getNSConfig() success")
                val enrollmentProfile = result.value as EnrollmentProfile
                val nsConfig =
                    enrollmentProfile.androidEnrollmentType.gatewayServer
                // A profile without a gateway server still moves on, initialising the MAM SDK with
                // no configuration.
                if (nsConfig == null) {
                    AppLog.debug(TAG, "Null NsConfig received ")
                    presenter.initMamSdk(userName, store, null)
                } else {
                    AppLog.debug(
                        TAG,
                        "displayName:" + nsConfig.displayName + "url:" + nsConfig.url + "type:" + nsConfig.authenticationType
                    )
                    val config = GatewayConfiguration(
                        nsConfig.displayName,
                        nsConfig.url,
                        GatewayAuthType.valueOf(nsConfig.authenticationType.name)
                    )
                    presenter.initMamSdk(userName, store, config)
                }
            } else if (result is ApiResultFor.Failure) {
                AppLog.debug(TAG, "getNSConfig() failed")
                presenter.initMamSdk(userName, store, null)
            }
        }
    }

    suspend fun getSSOToken(storeUrl: String?): String? {
        // The AuthSDK lookup runs on the IO dispatcher, and the caller gets its value as is.
        return withContext(Dispatchers.IO) {
            AuthSDK.getSSOTokens(storeUrl)
        }
    }

    fun retrieveSsoSecret(welcomePresenter: WelcomePresenter, store: StoreFrontStore) {
        GlobalScope.launch(Dispatchers.Main) {
            AppLog.info(TAG, "retrieveSsoSecret called")
            val sdkResult = mdmSdk.retrieveSsoSecret()
            if (sdkResult is ApiResultFor.Success) {
                AppLog.info(TAG, "retrieveSsoSecret success")
                val secret = sdkResult.value as String
                // The Boolean from setSSOToken is not checked, so prerequisites are fetched even
                // if storing fails.
                setSSOToken(secret)
                welcomePresenter.fetchMamPrerequisites(store)
            } else if (sdkResult is ApiResultFor.Failure) {
                AppLog.info(TAG, "retrieveSsoSecret failed")
                // On failure an analytics event is logged, and the flow then goes on to
                // prerequisites just as on success.
                AnalyticsTracker.getInstance().trackEvent("AMAPI_SSO", "Enrolment", "Failed")
                welcomePresenter.fetchMamPrerequisites(store)
            }
            AppLog.info(TAG, "sdk result received")
        }
    }

    suspend fun setSSOToken(secret: String?): Boolean {
        // The secret is stored on the IO dispatcher, and the Boolean from AuthSDK is returned to
        // the caller.
        return  withContext(Dispatchers.IO) {
            AppLog.info(TAG, "AML import called")
            AuthSDK.setSSOTokens(secret)
        }
    }
}
