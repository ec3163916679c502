/*
 * A mutable record of one lease launch's identifiers and analytics fields. Every field has a
 * default, so LeaseLaunchInfo() starts empty and is filled in place.
 */
package connection.lease

/**
 * gatewayConnectionTicket alone is nullable, and it stays null when no ticket is supplied.
 */
data class LeaseLaunchInfo(
    var leaseLaunch: Boolean = false,
    var transactionId: String = "",
    var endpointPublicKey: String = "",
    var gatewayConnectionTicket: String? = null,

    var cloudOffline: String = "",
    var launchPreference: String = "",
    var resourceType: String = "",
    var connLeaseLaunch: String = "",
    var customerId: String = "",
    var connectionType: String = "",
    var resolutionType: String = "",
    var launchType: String = "",
    var connLeaseLaunchStartTime: Long = 0L,
    var clxmtpTime: Long = 0L,
    var vsrStatus: String = "",
)
