package com.pelvaro.workspace.helper.model

/** A store discovery request: the store URL, and whether its account records are read first. */
data class DiscoveryDocumentParams(val url: String, val fetchAccount: Boolean = false)
