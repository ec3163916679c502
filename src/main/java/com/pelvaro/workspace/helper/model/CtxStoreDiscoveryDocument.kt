package com.pelvaro.workspace.helper.model

/** A service listed in a store's discovery document. */
data class DiscoveryDocumentService(val srid: String, val name: String, val address: String, val type: String)

/** A store's discovery document: its services and its authentication and service end points. */
class CtxStoreDiscoveryDocument {
    var authEndpoint: String = ""
    var endPoint: String = ""
    var listOfServices: List<DiscoveryDocumentService> = emptyList()

    /** A document that lists no service is no discovery document. */
    fun isValid(): Boolean = listOfServices.isNotEmpty()
}
