package com.pelvaro.mdm.api.impl

import android.content.Context
import app.models.EnrollmentRequest
import app.models.EnrollmentResponse
import app.models.SsoSecretResponse
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.DeviceCheckInResult
import com.pelvaro.mdm.api.MdmSdk
import com.pelvaro.mdm.api.contracts.HttpMethod
import com.pelvaro.mdm.api.enums.DeviceEnrollmentStatus
import com.pelvaro.mdm.api.enums.EnrollmentMode
import com.pelvaro.mdm.api.models.EnrollmentProfile
import com.pelvaro.mdm.api.models.EnrollmentTokens
import com.pelvaro.mdm.api.models.EnrollmentType
import com.pelvaro.mdm.api.models.GatewayServer
import com.pelvaro.sdk.appcore.model.GatewayAuthType
import mdmsdk.MdmHttpClient
import mdmsdk.MdmHttpRequest
import mdmsdk.MdmSdkLogger
import org.json.JSONObject
import java.net.URL

/**
 * Stand-in for the MDM SDK's client of the device-management server, which is not part of this
 * source and no registry serves. It asks the server at serverUrl through the app's MdmHttpClient
 * (JSON): GET enrollmentProfile, POST enrollmentTokens (EnrollmentRequest, answered by an
 * EnrollmentResponse), GET ssoSecret (answered by an SsoSecretResponse), POST deviceCheckIn,
 * GET deviceEnrollmentStatus {"enrolled"}; the bodies are the SDK's own models in app.models. A
 * failed or unreadable answer is a Failure.
 */
internal class MdmSdkImpl(
    private val context: Context,
    private val serverUrl: URL,
    private val httpClient: MdmHttpClient,
    private val logger: MdmSdkLogger
) : MdmSdk {

    private suspend fun call(method: HttpMethod, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(text(method, path, body?.toString()).ifBlank { "{}" })

    private suspend fun text(method: HttpMethod, path: String, body: String?): String {
        val base = serverUrl.toString().trimEnd('/')
        val headers = mapOf("Accept" to "application/json", "Content-Type" to "application/json")
        val request = MdmHttpRequest(URL("$base/$path"), headers, body?.toByteArray())
        val response = httpClient.execute(method, request, false)
        response.exception?.let { throw it }
        return response.body?.let { String(it) } ?: ""
    }

    private suspend fun <T> result(name: String, block: suspend () -> T): ApiResultFor<T> = try {
        ApiResultFor.Success(block())
    } catch (e: Exception) {
        logger.e("MdmSdk", "$name failed for ${context.packageName}", e)
        ApiResultFor.Failure(e)
    }

    override suspend fun getEnrollmentProfileForUser(): ApiResultFor<EnrollmentProfile> =
        result("getEnrollmentProfileForUser") {
            val type = call(HttpMethod.GET, "enrollmentProfile").getJSONObject("androidEnrollmentType")
            val modes = type.optJSONArray("managementType")
            val gateway = type.optJSONObject("gatewayServer")
            EnrollmentProfile(
                EnrollmentType(
                    type.optBoolean("enforceWorkspaceApp"),
                    type.optBoolean("deviceManagement"),
                    type.optBoolean("citrixMamRequired"),
                    Array(modes?.length() ?: 0) { EnrollmentMode.valueOf(modes!!.getString(it)) },
                    gateway?.let {
                        GatewayServer(
                            it.getString("displayName"), it.getString("url"),
                            GatewayAuthType.valueOf(it.getString("authenticationType"))
                        )
                    })
            )
        }

    override suspend fun getEnrollmentTokens(ssoSecret: String): ApiResultFor<EnrollmentTokens> =
        result("getEnrollmentTokens") {
            EnrollmentResponse.fromJson(text(HttpMethod.POST, "enrollmentTokens", EnrollmentRequest(ssoSecret).toJson())).toTokens()
        }

    override suspend fun retrieveSsoSecret(): ApiResultFor<String> =
        result("retrieveSsoSecret") { SsoSecretResponse.fromJson(text(HttpMethod.GET, "ssoSecret", null)).ssoSecret }

    override suspend fun deviceCheckIn(): DeviceCheckInResult =
        when (val r = result("deviceCheckIn") { call(HttpMethod.POST, "deviceCheckIn", JSONObject()) }) {
            is ApiResultFor.Success -> DeviceCheckInResult.Success
            is ApiResultFor.Failure -> DeviceCheckInResult.Failure(r.exception)
        }

    override suspend fun getDeviceEnrollmentStatus(): DeviceEnrollmentStatus =
        when (val r = result("getDeviceEnrollmentStatus") { call(HttpMethod.GET, "deviceEnrollmentStatus") }) {
            is ApiResultFor.Success ->
                if (r.value.optBoolean("enrolled")) DeviceEnrollmentStatus.ENROLLED else DeviceEnrollmentStatus.NOT_ENROLLED
            is ApiResultFor.Failure -> DeviceEnrollmentStatus.NOT_ENROLLED
        }
}
