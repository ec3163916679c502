package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

/**
 * Both ids are required, non-null strings; an empty string is still serialized as given.
 */
@Serializable
@SerialName("com.pelvaro.mdm.api.impl.models.SsoSecretRequest")
data class SsoSecretRequest(val ticketId: String, val deviceId: String) {
    fun toJson(): String = Json(JsonConfiguration.Stable).toJson(serializer(), this).toString()
}
