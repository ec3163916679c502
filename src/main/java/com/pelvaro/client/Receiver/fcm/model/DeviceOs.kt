package com.pelvaro.client.Receiver.fcm.model

/** The device's operating system and its version (the API level on Android). */
data class DeviceOs(
    val type: Type,
    val version: String
) {
    enum class Type { android }
}
