package com.pelvaro.workspace.helper.common

/** Which discovery step failed. */
enum class ErrorCode {
    HEADER_NOT_FOUND,
    HEADER_RESPONSE_ERROR,
    DISCOVERY_DOC_NOT_FOUND,
    ACCOUNT_RECORD_NOT_FOUND
}

/** How a server's answer failed: it was an error status, or its XML did not parse. */
enum class ResponseErrorType {
    SERVER_ERROR,
    XML_PARSING_ERROR
}

/** The server's answer that a failed step got, as far as there was one (code 0: none). */
data class ResponseData(
    val code: Int,
    val body: String?,
    val message: String?,
    val headers: Map<String, List<String>>?,
    val errorType: ResponseErrorType
)

/** A failed discovery step: its code, and the answer or exception behind it. */
class ServiceError(
    val responseData: ResponseData? = null,
    val exception: Exception? = null,
    val errorCode: ErrorCode
) : Exception(errorCode.name, exception)
