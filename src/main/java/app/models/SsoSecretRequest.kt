/*
 * Holds a ticket id and a device id, and toJson encodes both as one JSON object string with the
 * default Json instance.
 */
package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@SerialName("com.pelvaro.mdm.api.impl.models.SsoSecretRequest")
data class SsoSecretRequest(val ticketId: String, val deviceId: String) {
    fun toJson(): String = Json.encodeToJsonElement(serializer(), this).toString()
}
