package com.pelvaro.client.Receiver.fcm.model

/** The app that registers: its identifier (package name), display name and version. */
data class DeviceApplication(
    val identifier: String,
    val name: String,
    val version: String
)
