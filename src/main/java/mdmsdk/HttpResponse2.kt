package mdmsdk

/**
 * What HttpClient2 answers: status code (-1 when no response came), message, headers, body, and the
 * exception that marks a failure (null on success).
 */
class HttpResponse2(
    val code: Int,
    val message: String?,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val exception: Exception?
)
