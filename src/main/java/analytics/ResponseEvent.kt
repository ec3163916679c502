package analytics

/**
 * The user's answer to a security alert of the store, for the alert's action and device.
 */
data class ResponseEvent(
    val response: String,
    val actionId: String?,
    val compromisedDevice: String?
)
