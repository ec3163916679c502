/*
 * Turns a queued connection-lease launch request into either a launch bundle or a failure code,
 * and declares the native entry points of the lease flow. postRequest takes the start time and
 * lets resolve read and check the stored lease. Failures go to sendFailure. Telemetry launches
 * only emit GA and CAS events plus a CCM_EVENT, and real launches send the bundle as
 * CL_LAUNCH_SUCCESS. Each check in resolve throws the private LeaseFailure, so one catch turns any
 * of them into its CLMService error code.
 */
package com.pelvaro.clmsdk

import android.os.Bundle
import android.util.Base64
import com.pelvaro.sdk.cgp.`enum`.ErrorCode
import com.pelvaro.shield.crypto.CtxShieldCrypto
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Folds CGP error codes into coarser CLMService categories: session, handshake, channel and tunnel
 * setup count as init failures, and socket and data-processing errors count as network failures.
 * The when has no else branch, so a new ErrorCode value stops this from compiling until it is
 * mapped.
 */
internal fun mapToCLMErrorCode(errorCode: ErrorCode): CLMService.ERROR =
        when (errorCode) {
            ErrorCode.ERROR_CGP_SESSION_START_FAILED,
            ErrorCode.ERROR_CGP_HANDSHAKE_FAILED,
            ErrorCode.ERROR_CGP_CHANNEL_CREATE_FAILED,
            ErrorCode.ERROR_CGP_SERVICE_TUNNEL_CREATE_FAILED -> CLMService.ERROR.CLIENT_ERROR_CGP_INIT_FAILED

            ErrorCode.ERROR_CGP_PROCESS_DATA_FAILED,
            ErrorCode.ERROR_CGP_SOCKET_CLOSE_FAILED,
            ErrorCode.ERROR_CGP_SOCKET_SEND_DATA,
            ErrorCode.ERROR_CGP_SOCKET_RECEIVE_DATA,
            ErrorCode.ERROR_CGP_SOCKET_CREATE_FAILED -> CLMService.ERROR.CLIENT_ERROR_CGP_NETWORK_FAILED

            ErrorCode.ERROR_CGP_ICA_PARSE_FAILED -> CLMService.ERROR.CLIENT_ERROR_INVALID_ICA_FILE

            ErrorCode.ERROR_CLXMTP_NULL_VSR -> CLMService.ERROR.CLIENT_ERROR_CLXMTP_FAILED
    }

/**
 * These bodies live in a native library, and calling one before that library is loaded throws
 * UnsatisfiedLinkError.
 */
external fun cleanup()

internal external fun enqueueRequest(enqueueRequest: EnqueueRequest): Int

internal external fun cacheJavaObjects(
        connectionLeaseHandler: ConnectionLeaseHandler,
        javaObjectHolder: JavaObjectHolder): Int

internal external fun removeSession()

internal external fun handleVSR(vsr: ByteArray, clxmtpTime: Long)

internal external fun cancelRequest()

/**
 * Resolves a launch request against the leases that the connection-lease sync stored in the
 * store's folder: <syncFolder>/leases holds one lease per resource, named after its resource key,
 * as the store's lease endpoint serves it: {"document": {...}, "signatures": [...]}. The document
 * gives the lease's expiry, its ICA file and how to connect. The validate-session exchange with
 * the host runs over the CGP tunnel, which is native; the session reports it (handleVSR).
 */
class ConnectionLeaseHandler : IConnectionLeaseHandler {

    // Carries the CLMService error out of resolve, with the error's name as its message.
    private class LeaseFailure(val error: CLMService.ERROR) : Exception(error.name)

    override fun postRequest(enqueueRequest: EnqueueRequest, javaObjectHolder: JavaObjectHolder): Boolean {
        /**
         * Taken once, so the expiry check and the bundle's launch start time use the same instant.
         */
        val startTime = System.currentTimeMillis()
        val transactionId = enqueueRequest.transactionId
        val result = try {
            resolve(enqueueRequest, javaObjectHolder.fileUtils, startTime)
        } catch (failure: LeaseFailure) {
            SecureLogWrapper.e(TAG, "lease launch $transactionId failed: ${failure.error}")
            if (enqueueRequest.isTelemetry) {
                sendTelemetryEvents(enqueueRequest, javaObjectHolder, failure.error.code.toString())
            }
            // The failure path returns before the success sends, so a request gets either a
            // failure or a success message, never both.
            javaObjectHolder.sendFailure(transactionId, failure.error.code)
            return false
        }
        if (enqueueRequest.isTelemetry) {
            // A telemetry launch only proves that the lease resolves; no session is started.
            sendTelemetryEvents(enqueueRequest, javaObjectHolder, null)
            javaObjectHolder.send(CLMService.MessageCodes.CCM_EVENT, Bundle())
        } else {
            javaObjectHolder.send(CLMService.MessageCodes.CL_LAUNCH_SUCCESS, result)
        }
        return true
    }

    private fun resolve(request: EnqueueRequest, fileUtils: IFileUtils, startTime: Long): Bundle {
        val leasesFolder = request.syncFolder + File.separator + LEASES
        // The resource key becomes a case-insensitive prefix pattern, so key res1 also matches
        // res1.json or res10. Only the first name in the directory listing is used, and an empty
        // listing means no lease.
        val leaseName = fileUtils.getFilesAtPath(leasesFolder, request.resourceKey + "*").firstOrNull()
            ?: throw LeaseFailure(CLMService.ERROR.CLIENT_ERROR_NO_LEASEFILE_PRESENT)
        val content = fileUtils.getFileContent(leasesFolder + File.separator + leaseName)
            ?: throw LeaseFailure(CLMService.ERROR.CLIENT_ERROR_COULD_NOT_READ_LEASEFILE)
        val document = try {
            // Malformed JSON and a missing document object both raise JSONException, so both count
            // as an invalid lease.
            JSONObject(String(content, Charsets.UTF_8)).getJSONObject("document")
        } catch (e: JSONException) {
            throw LeaseFailure(CLMService.ERROR.CLIENT_ERROR_CONNECTIONLEASE_INVALID)
        }
        val expiry = try {
            // A missing expirationDate gives an empty string, which fails to parse and is also
            // reported as invalid.
            leaseDateFormat().parse(document.optString("expirationDate"))
        } catch (e: ParseException) {
            throw LeaseFailure(CLMService.ERROR.CLIENT_ERROR_CONNECTIONLEASE_INVALID)
        }
        // A lease that expires exactly at the start time already counts as expired: an expiry of
        // 5000 ms with a start of 5000 ms fails, while 5001 passes.
        if (expiry == null || expiry.time <= startTime) {
            throw LeaseFailure(CLMService.ERROR.CLIENT_ERROR_CONNECTIONLEASE_EXPIRED)
        }
        val icaFile = document.optString("icaFile")
        if (icaFile.isEmpty()) {
            throw LeaseFailure(CLMService.ERROR.CLIENT_ERROR_ICAFILE_EMPTY)
        }
        val connection = document.optJSONObject("connection")
            ?: throw LeaseFailure(CLMService.ERROR.CLIENT_ERROR_CONNECTIONDETAIL_MISSING)
        // The session reads each of these (LeaseLaunchTracker), so none may be empty.
        val (launchType, connectionType, resolutionType) = listOf("launchType", "connectionType", "resolutionType").map {
            connection.optString(it).ifEmpty { throw LeaseFailure(CLMService.ERROR.CLIENT_ERROR_CONNECTIONDETAIL_MISSING) }
        }
        val endpointPublicKey = CtxShieldCrypto.fetchEndpointPublicKeypairInJwk(request.deviceId)
            ?: throw LeaseFailure(CLMService.ERROR.CLIENT_ERROR_PARAMETER_MISSING)

        return Bundle().apply {
            putString(CLMService.KEYS.CL_TRANSACTIONID.key, request.transactionId)
            putString(CLMService.KEYS.CL_ICA_FILE_CONTENTS.key, icaFile)
            // The gateway token is optional. When it is absent or empty, the bundle has no
            // CL_GCT_TOKEN entry; otherwise the entry holds the Base64-decoded bytes.
            connection.optString("gatewayConnectionToken").takeIf { it.isNotEmpty() }?.let {
                putByteArray(CLMService.KEYS.CL_GCT_TOKEN.key, Base64.decode(it, Base64.DEFAULT))
            }
            putString(CLMService.KEYS.CL_CONNECTION_TYPE.key, connectionType)
            putString(CLMService.KEYS.CL_RESOLUTION_TYPE.key, resolutionType)
            putString(CLMService.KEYS.CL_LAUNCH_TYPE.key, launchType)
            putString(CLMService.KEYS.CL_ENDPOINT_PUB_KEY_CONTENTS.key, endpointPublicKey)
            putString(CLMService.KEYS.CL_VSR_STATUS.key, VSR_NOT_VALIDATED)
            // In seconds, as the session reads it.
            putLong(CLMService.KEYS.CL_LAUNCH_START_TIME.key, startTime / 1000)
            putLong(CLMService.KEYS.CL_CLXMTP_TIME.key, 0L)
        }
    }

    /** GA reads the library's dimension names, CAS the app's (see LeaseLaunchHandler). */
    private fun sendTelemetryEvents(request: EnqueueRequest, holder: JavaObjectHolder, errorCode: String?) {
        // A null error code marks success. A given code is added to both dimension maps, under
        // each backend's own key name.
        val label = if (errorCode == null) "succeeded" else "failed"
        val gaDimensions = hashMapOf(
            "transaction_id" to request.transactionId,
            "endpoint_device_id" to request.deviceId
        )
        val casDimensions = hashMapOf("transactionId" to request.transactionId)
        if (errorCode != null) {
            gaDimensions["telemetry_launch_error_code"] = errorCode
            casDimensions["failureCode"] = errorCode
        }
        holder.send(CLMService.MessageCodes.CL_LAUNCH_GA_EVENT, eventBundle(label, gaDimensions))
        holder.send(CLMService.MessageCodes.CL_LAUNCH_CAS_EVENT, eventBundle(label, casDimensions))
    }

    // Dimensions go in as a Serializable HashMap, so the receiver must read them back with
    // getSerializable.
    private fun eventBundle(label: String, dimensions: HashMap<String, String>) = Bundle().apply {
        putString(CLMService.KEYS.CL_EVENT_LABEL.key, label)
        putSerializable(CLMService.KEYS.CL_EVENT_DIMENSION.key, dimensions)
    }

    // A fresh formatter per call keeps SimpleDateFormat's mutable state unshared. The UTC zone and
    // literal Z mean lease times are read as UTC in whole seconds, so a value with fractional
    // seconds fails to parse.
    private fun leaseDateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        const val TAG = "ConnectionLeaseHandler"
        const val LEASES = "leases"
        /** The validate-session result comes later from the session over the CGP tunnel. */
        const val VSR_NOT_VALIDATED = "NotValidated"
    }
}
