package com.pelvaro.mdm.api

import android.content.Context
import com.pelvaro.mdm.api.impl.MdmSdkImpl
import com.pelvaro.mdm.api.impl.MdmUtilsImpl
import mdmsdk.MdmHttpClient
import mdmsdk.MdmSdkLogger
import java.net.URL

/** Creates the MDM helpers the app uses. */
class MdmSdkFactory {
    fun createMdmUtils(context: Context, logger: MdmSdkLogger): MdmUtils = MdmUtilsImpl(context, logger)

    /** The client of the management server at serverUrl; its requests go through httpClient. */
    fun createMdmSdk(context: Context, serverUrl: URL, httpClient: MdmHttpClient, logger: MdmSdkLogger): MdmSdk =
        MdmSdkImpl(context, serverUrl, httpClient, logger)
}
