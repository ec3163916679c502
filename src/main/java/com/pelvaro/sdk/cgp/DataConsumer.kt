package com.pelvaro.sdk.cgp

/** Takes the ICA stream's bytes that come out of the CGP session, and the answer to opening it. */
interface DataConsumer {
    fun connectionOpenResponse(opened: Boolean)
    fun consumeData(data: ByteArray, off: Int, len: Int)
}
