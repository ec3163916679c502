/*
 * Callback pair: a CGPException on failure, or bytes with a Long time.
 */
package com.pelvaro.sdk.cgp

import com.pelvaro.sdk.cgp.exception.CGPException

interface CGPEvent {
    fun onError(exp: CGPException)
    fun onSuccess(data: ByteArray, clxmtpTime: Long)
}
