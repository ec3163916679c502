package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

/**
 * One request of the REST client: its verb, its path under the client's base URL, its headers and
 * its query parameters.
 */
data class RequestConfig(
    val method: RequestMethod,
    val path: String,
    val headers: MutableMap<String, String> = mutableMapOf(),
    val query: MutableMap<String, List<String>> = mutableMapOf()
)
