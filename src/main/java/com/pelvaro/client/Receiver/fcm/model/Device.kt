package com.pelvaro.client.Receiver.fcm.model

/**
 * A device as the registration service takes it: the app on it, its OS and the push token that
 * reaches it.
 */
data class Device(
    val id: String? = null,
    val name: String,
    val formFactor: String,
    val deliveryType: DeliveryType,
    val application: DeviceApplication,
    val os: DeviceOs,
    val type: Type,
    val properties: Map<String, String>? = null,
    val token: String? = null
) {
    /** Delivered through the platform's push notification service. */
    enum class DeliveryType { pns }

    enum class Type { mobile }
}
