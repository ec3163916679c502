package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

/** A 4xx answer of the REST service, with its status and headers. */
open class ClientException(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    message: String
) : RuntimeException(message)

/** A 5xx answer of the REST service, with its status and headers. */
open class ServerException(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    message: String
) : RuntimeException(message)
