/*
 * Parses a JSON object that carries one ssoSecret string; under the default Json configuration,
 * fromJson throws on unknown keys or a missing ssoSecret.
 */
package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@SerialName("com.pelvaro.mdm.api.impl.models.SsoSecretResponse")
data class SsoSecretResponse(val ssoSecret: String) {
    companion object {
        fun fromJson(json: String): SsoSecretResponse = Json.decodeFromString(serializer(), json)
    }
}
