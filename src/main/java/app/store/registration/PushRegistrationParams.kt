package app.store.registration

/**
 * Data class holding push registration details.
 */
data class PushRegistrationParams(
    var deviceRegistrationId: String? = null,
    var userId: String? = null,
    val deviceRegistrationEndpoint: String?,
    val deviceDeRegistrationEndpoint: String?,
    val customerId: String?,
    val storeInstanceId: String?,
    val storeGuid: String?,
    val storeId: String?,
    val isDeviceRegistered: Boolean = false
)
