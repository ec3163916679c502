package com.pelvaro.client.Receiver.fcm.model

/** The devices registered for a user. */
data class ListOfDevices(
    val items: List<Device>? = null
)
