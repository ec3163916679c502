package com.pelvaro.client.Receiver.common

/**
 * The endpoints that each lease service must return, by the service names that the lease
 * workflow stores them under.
 */
object ServiceEndpointMap {
    val services: Map<String, List<String>> = mapOf(
        "leaseService" to listOf("CallHome", "Properties"),
        "leaseSyncService" to listOf("GetRootMetadata", "GetChildrenMetadata", "GetFile")
    )
}
