package com.pelvaro.workspace.helper.model

/**
 * A store service of the account records (its type "Store" for a store); url is where its
 * discovery document is read, its address unless given.
 */
data class DiscoveryService(
    val srid: String = "",
    val name: String = "",
    val address: String = "",
    val type: String = "",
    val storeGuid: String = "",
    val customerId: String = "",
    val url: String = address
) {
    fun isValid(): Boolean = url.isNotEmpty()
}
