package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Serialized with the kotlinx serializer under the given SerialName; toJson writes only the
 * ssoSecret field, using the default (strict) configuration.
 */
@Serializable
@SerialName("com.pelvaro.mdm.api.impl.models.EnrollmentRequest")
data class EnrollmentRequest(val ssoSecret: String) {
    fun toJson(): String = Json.encodeToJsonElement(serializer(), this).toString()
}
