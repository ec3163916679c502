package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

/**
 * The HTTP verbs that the REST clients send.
 */
enum class RequestMethod {
    GET, DELETE, HEAD, OPTIONS, PATCH, POST, PUT
}
