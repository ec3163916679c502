package app.models

import com.pelvaro.mdm.api.models.EnrollmentTokens
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@SerialName("com.pelvaro.mdm.api.impl.models.EnrollmentResponse")
data class EnrollmentResponse(val enrollmentUrl: String) {
    /**
     * Only the enrollment URL is carried over; the tokens hold exactly what the response parsed.
     */
    fun toTokens(): EnrollmentTokens {
        return EnrollmentTokens(enrollmentUrl)
    }

    companion object {
        /**
         * The default configuration is strict, so unknown keys or a missing enrollmentUrl make parse
         * throw instead of returning a partial response.
         */
        fun fromJson(json: String): EnrollmentResponse = Json.decodeFromString(serializer(), json)
    }
}
