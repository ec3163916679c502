package com.pelvaro.client.Receiver.common

import android.app.Application
import com.pelvaro.client.Receiver.util.AppLog

/**
 * Starts in-app guides at application start. The guide vendor's SDK is not available here, so
 * initialize only records that guides are off; the feature-intro cache it extends works as is.
 */
class PendoSdkHelper : PendoFeatureCache() {
    fun initialize(application: Application) {
        AppLog.info("PendoSdkHelper", "In-app guides are not available in this build")
    }
}
