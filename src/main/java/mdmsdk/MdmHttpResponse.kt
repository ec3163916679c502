package mdmsdk

/**
 * What MdmHttpClient answers: status code (-1 when no response came), message, headers, body, and the
 * exception that marks a failure (null on success).
 */
class MdmHttpResponse(
    val code: Int,
    val message: String?,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val exception: Exception?
)
