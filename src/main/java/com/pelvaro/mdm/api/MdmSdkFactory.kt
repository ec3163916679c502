package com.pelvaro.mdm.api

import android.content.Context
import com.pelvaro.mdm.api.impl.MdmUtilsImpl
import mdmsdk.Logger2

/** Creates the MDM helpers the app uses. */
class MdmSdkFactory {
    fun createMdmUtils(context: Context, logger: Logger2): MdmUtils = MdmUtilsImpl(context, logger)
}
