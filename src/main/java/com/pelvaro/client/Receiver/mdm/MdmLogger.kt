/*
 * Sends the MDM SDK's log calls to the app logger named "MDM", always returning 0 whatever the
 * level.
 */
package com.pelvaro.client.Receiver.mdm

import com.pelvaro.sdk.logging.api.Logger
import mdmsdk.MdmSdkLogger

internal object MdmLogger : MdmSdkLogger {
    private val logger: Logger = Logger.getLogger("MDM")

    /**
     * The throwable is dropped here and in i and w; only e passes it on to the logger.
     */
    override fun d(tag: String, msg: String, tr: Throwable?): Int {
        logger.debug1(tag, msg)
        return 0
    }

    override fun i(tag: String, msg: String, tr: Throwable?): Int {
        logger.info(tag, msg)
        return 0
    }

    override fun e(tag: String, msg: String, tr: Throwable?): Int {
        logger.error(tag, msg, tr)
        return 0
    }

    override fun w(tag: String, msg: String, tr: Throwable?): Int {
        logger.warning(tag, msg)
        return 0
    }
}
