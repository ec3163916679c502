/*
 * Builds the JSON body that describes this device as a lease endpoint. It includes the device's
 * persistent id, the public half of its key pair in JWK form, its local IP address, model and OS
 * version, some fixed client identifiers, and a one-entry list of supported connection lease
 * types. The device id is fetched once and used both to look up the key pair and as the
 * endpointDeviceId value, so the two always refer to the same device. One shared instance is
 * reached through getInstance.
 */
package com.pelvaro.client.Receiver.shield.utils

import android.os.Build
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.ReceiverHelper
import com.pelvaro.shield.crypto.CtxShieldCrypto
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent

class CallHomePayloadBuilder : KoinComponent {
    private val logTag = "Shield:CallHomePayloadBuilder"
    /**
     * Resolved once, when the singleton is created; its getDeviceUuid supplies the stable id that
     * both the key lookup and the payload use.
     */
    private val leaseUtils = ServiceLocator.getShieldUtilsHelper()
    private val deviceClientType = "ica30"
    private val deviceOsType = "Android"
    private val leaseTypeKey = "leaseType"
    private val leaseVersionKey = "leaseVersion"
    private val connectionLeaseTypesKey = "connectionLeaseTypes"
    private val endpointClientVersionKey = "endpointClientVersion"
    private val endpointClientTypeKey = "endpointClientType"
    private val endpointDeviceAddressKey = "endpointDeviceAddress"
    private val endpointDeviceClientNameKey = "endpointDeviceClientName"
    private val endpointDeviceClientTypeKey = "endpointDeviceClientType"
    private val endpointDeviceIdKey = "endpointDeviceId"
    private val endpointDeviceOSTypeKey = "endpointDeviceOSType"
    private val endpointDeviceOSVersionKey = "endpointDeviceOSVersion"
    private val endpointDevicePublicKeyKey = "endpointDevicePublicKey"

    /**
     * InterruptedException is declared for callers to handle, while JSON failures are logged here
     * and become a null return.
     */
    @Throws(InterruptedException::class)
    fun buildPayload(): String? {
        val endpointDeviceId = leaseUtils.getDeviceUuid()
        val public_key = CtxShieldCrypto.fetchEndpointPublicKeypairInJwk(endpointDeviceId)
        try {
            // Parsing the key text into an object nests it as structured JSON under
            // endpointDevicePublicKey rather than as an escaped string; text that does not parse
            // goes to the catch, and the method returns null.
            val jwk = JSONObject(public_key)
            val leaseType = JSONObject().apply {
                put(leaseTypeKey, "XD")
                put(leaseVersionKey, "1.1")
            }

            // Wrapping gives a list with one entry, e.g.
            // [{"leaseType":"XD","leaseVersion":"1.1"}].
            val connectionLeaseTypes = JSONArray().put(leaseType)

            val payload = JSONObject().apply {
                put(connectionLeaseTypesKey, connectionLeaseTypes)
                put(endpointClientVersionKey, "23.3.7")
                put(endpointClientTypeKey, "Native")
                put(endpointDeviceAddressKey, AndroidUtil.getLocalIpAddress())
                put(endpointDeviceClientNameKey, Build.MODEL)
                put(endpointDeviceClientTypeKey, deviceClientType)
                put(endpointDeviceIdKey, endpointDeviceId)
                put(endpointDeviceOSTypeKey, deviceOsType)
                put(endpointDeviceOSVersionKey, ReceiverHelper.PlatformHelper.getOsVersionString())
                put(endpointDevicePublicKeyKey, jwk)
            }
            return payload.toString()
        } catch (e: JSONException) {
            AppLog.error(logTag, "JSONException happens when get jwk object from crypto.")
            return null
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): CallHomePayloadBuilder = Holder.instance
    }

    // Creates the singleton on first use.
    private object Holder {
        val instance = CallHomePayloadBuilder()
    }
}
