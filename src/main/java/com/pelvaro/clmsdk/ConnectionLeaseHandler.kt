package com.pelvaro.clmsdk

import com.pelvaro.sdk.cgp.`enum`.ErrorCode

/**
 * Exhaustive when over ErrorCode: adding a constant there fails compilation until it is mapped
 * here.
 */
internal fun mapToCLMErrorCode(errorCode: ErrorCode): CLMService.ERROR =
        when (errorCode) {
            // Setup failures (session, handshake, channel, tunnel) all collapse to one init error.
            ErrorCode.ERROR_CGP_SESSION_START_FAILED,
            ErrorCode.ERROR_CGP_HANDSHAKE_FAILED,
            ErrorCode.ERROR_CGP_CHANNEL_CREATE_FAILED,
            ErrorCode.ERROR_CGP_SERVICE_TUNNEL_CREATE_FAILED -> CLMService.ERROR.CLIENT_ERROR_CGP_INIT_FAILED

            // Socket and data-processing failures after setup are reported as network errors.
            ErrorCode.ERROR_CGP_PROCESS_DATA_FAILED,
            ErrorCode.ERROR_CGP_SOCKET_CLOSE_FAILED,
            ErrorCode.ERROR_CGP_SOCKET_SEND_DATA,
            ErrorCode.ERROR_CGP_SOCKET_RECEIVE_DATA,
            ErrorCode.ERROR_CGP_SOCKET_CREATE_FAILED -> CLMService.ERROR.CLIENT_ERROR_CGP_NETWORK_FAILED

            ErrorCode.ERROR_CGP_ICA_PARSE_FAILED -> CLMService.ERROR.CLIENT_ERROR_INVALID_ICA_FILE

            ErrorCode.ERROR_CLXMTP_NULL_VSR -> CLMService.ERROR.CLIENT_ERROR_CLXMTP_FAILED
    }

/**
 * Native entry points; the JNI library must be loaded before any of these are called.
 */
external fun cleanup()

internal external fun enqueueRequest(enqueueRequest: EnqueueRequest): Int

internal external fun cacheJavaObjects(
        connectionLeaseHandler: ConnectionLeaseHandler,
        javaObjectHolder: JavaObjectHolder): Int

internal external fun removeSession()

internal external fun handleVSR(vsr: ByteArray, clxmtpTime: Long)

internal external fun cancelRequest()
