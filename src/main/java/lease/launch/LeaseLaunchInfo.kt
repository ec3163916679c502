/*
 * Carries the checked fields of a successful lease launch to the view, alongside the ICA file
 * contents.
 */
package lease.launch

data class LeaseLaunchInfo(
    val transactionId: String,
    val publicKey: String,
    val gateConnectionToken: String?,
    val launchPreference: String,
    val cloudOffline: Boolean,
    val customerId: String,
    val connLeaseLaunchStartTime: Long,
    val clxmtpTime: Long,
    val resourceType: String,
    val connectionType: String,
    val resolutionType: String,
    val launchType: String,
    val vsr: String
)
