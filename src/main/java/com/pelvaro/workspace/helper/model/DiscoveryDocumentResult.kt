package com.pelvaro.workspace.helper.model

/** What discovery found: the service it read, its discovery document and the store's instance id. */
data class DiscoveryDocumentResult(
    var discoveryService: DiscoveryService = DiscoveryService(),
    var ctxStoreDiscoveryDocument: CtxStoreDiscoveryDocument? = null,
    var storeFrontInstance: String? = null
)
