package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

/**
 * The kind of answer, from the status code's class: 1xx, 2xx, 3xx, 4xx or 5xx.
 */
enum class ResponseType {
    Success, Informational, Redirection, ClientError, ServerError
}

/**
 * A response of the REST client; informational and redirection answers carry only their status.
 */
open class ApiResponse<T>(
    val responseType: ResponseType,
    val statusCode: Int,
    val headers: Map<String, List<String>>
)

class Success<T>(
    val data: T,
    statusCode: Int,
    headers: Map<String, List<String>>
) : ApiResponse<T>(ResponseType.Success, statusCode, headers)

class ClientError<T>(
    val message: String?,
    val body: Any?,
    statusCode: Int,
    headers: Map<String, List<String>>
) : ApiResponse<T>(ResponseType.ClientError, statusCode, headers)

class ServerError<T>(
    val message: String?,
    val body: Any?,
    statusCode: Int,
    headers: Map<String, List<String>>
) : ApiResponse<T>(ResponseType.ServerError, statusCode, headers)
