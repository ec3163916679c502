package analytics

/**
 * One session launch reported to the store's analytics: its result label, transaction, app name,
 * and the session type and failure code when known.
 */
data class AppLaunchEvent(
    val label: String,
    val transactionId: String,
    val appName: String?,
    val type: String?,
    val code: String?
)
