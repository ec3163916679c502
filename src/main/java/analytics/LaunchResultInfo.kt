/*
 * Pairs a launch result code string with its readable message.
 */
package analytics

data class LaunchResultInfo(
    val code: String,
    val message: String
)
