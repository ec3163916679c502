package com.pelvaro.client.Receiver.fcm.model

/** The registration service's answer: the id under which the device is registered. */
data class RegistrationResponse(
    val id: String? = null
)
