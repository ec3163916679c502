/*
 * Groups one ICA download launch result with its transaction, resource and payload type.
 */
package analytics

data class IcaDownloadInfo(
    val transactionId: String,
    val launchResultInfo: LaunchResultInfo,
    val resourceName: String,
    val payloadType: String
)
