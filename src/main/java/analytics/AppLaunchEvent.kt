package analytics

/**
 * One launch result for the CAS event stream (CasEventHandler.sendTelemetryLaunch): its label, the
 * launch's transaction id, the resource's name and, when known, its session type and failure code.
 */
data class AppLaunchEvent(
    val label: String,
    val transactionId: String,
    val appName: String?,
    val type: String?,
    val code: String?
)
