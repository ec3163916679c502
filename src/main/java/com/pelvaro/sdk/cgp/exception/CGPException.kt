/*
 * Carries a failed CGP step's message, optional cause and ErrorCode. The secondary constructors
 * either pass a null cause or take the message from the cause.
 */
package com.pelvaro.sdk.cgp.exception

import com.pelvaro.sdk.cgp.`enum`.ErrorCode

/** A failed CGP step, with its code. */
class CGPException(message: String?, cause: Throwable?, val errorCode: ErrorCode) : Exception(message, cause) {
    constructor(message: String, errorCode: ErrorCode) : this(message, null, errorCode)
    constructor(cause: Throwable, errorCode: ErrorCode) : this(cause.message, cause, errorCode)
}
