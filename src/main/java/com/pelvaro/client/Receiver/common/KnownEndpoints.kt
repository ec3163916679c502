package com.pelvaro.client.Receiver.common

/**
 * Every endpoint name that the lease services are known to return.
 */
object KnownEndpoints {
    @JvmStatic
    fun getNames(): Set<String> = ServiceEndpointMap.services.values.flatten().toSet()
}
