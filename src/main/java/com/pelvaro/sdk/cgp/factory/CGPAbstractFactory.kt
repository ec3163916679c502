package com.pelvaro.sdk.cgp.factory

import com.pelvaro.sdk.cgp.CGPSDKNative
import com.pelvaro.sdk.cgp.CGPUser
import com.pelvaro.sdk.cgp.DataConsumer

/** Makes the CGP session a socket runs on, for its user and its data consumer. */
interface CGPAbstractFactory {
    fun createCGPSDKNative(user: CGPUser, consumer: DataConsumer): CGPSDKNative
}
