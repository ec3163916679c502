package com.pelvaro.clmsdk

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

/**
 * The lease library's bound service. A client (CLMClient) sends ENQUEUE_REQUEST with the store's
 * lease folder, the resource key and a reply messenger; the service resolves the resource's
 * connection lease (ConnectionLeaseHandler) and answers that messenger with CL_LAUNCH_SUCCESS or
 * CL_LAUNCH_FAIL, and for a telemetry launch with its GA and CAS events. CANCEL drops a request.
 */
class CLMService : Service() {

    /** Message codes between CLMClient and the service. */
    enum class MessageCodes(val code: Int) {
        ENQUEUE_REQUEST(1),
        CANCEL(2),
        CL_LAUNCH_SUCCESS(3),
        CL_LAUNCH_FAIL(4),
        CL_LAUNCH_GA_EVENT(5),
        CL_LAUNCH_CAS_EVENT(6),
        CCM_EVENT(7),
        CL_LAUNCH_CLXMTP_EVENT(8)
    }

    /** Bundle keys of the messages; each key is its own name. */
    enum class KEYS {
        CL_TRANSACTIONID, CL_SYNC_FOLDER, CL_DEVICEID, CL_RESOURCEKEY, CL_OFFLINESTRING, CL_LAUNCHPREF,
        CL_TELEMETRY, CL_ERROR_CODE, CL_ICA_FILE_CONTENTS, CL_GCT_TOKEN, CL_CONNECTION_TYPE,
        CL_RESOLUTION_TYPE, CL_LAUNCH_TYPE, CL_ENDPOINT_PUB_KEY_CONTENTS, CL_VSR_STATUS,
        CL_LAUNCH_START_TIME, CL_CLXMTP_TIME, CL_EVENT_LABEL, CL_EVENT_DIMENSION,
        Clxmtp_Event_Type, Clxmtp_Event_Code, Clxmtp_Event_Message;

        val key: String
            get() = name
    }

    /** Error codes the service replies with (CL_ERROR_CODE); the app reads them as LeaseLaunchErrorType. */
    enum class ERROR(val code: Int) {
        CLIENT_ERROR_NO_LEASEFILE_PRESENT(3000),
        CLIENT_ERROR_COULD_NOT_READ_LEASEFILE(3002),
        CLIENT_ERROR_CONNECTIONDETAIL_MISSING(3004),
        CLIENT_ERROR_ICAFILE_EMPTY(3005),
        CLIENT_ERROR_CONNECTIONLEASE_EXPIRED(3006),
        CLIENT_ERROR_CONNECTIONLEASE_INVALID(3007),
        CLIENT_ERROR_PARAMETER_MISSING(3010),
        CLIENT_ERROR_CGP_INIT_FAILED(3024),
        CLIENT_ERROR_CGP_NETWORK_FAILED(3025),
        CLIENT_ERROR_INVALID_ICA_FILE(3026),
        CLIENT_ERROR_CLXMTP_FAILED(3027)
    }

    private lateinit var thread: HandlerThread
    private lateinit var messenger: Messenger
    private val leaseHandler = ConnectionLeaseHandler()

    override fun onCreate() {
        super.onCreate()
        thread = HandlerThread("CLMService").apply { start() }
        messenger = Messenger(RequestHandler(thread.looper))
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        leaseHandler.cleanupOnExit()
        thread.quitSafely()
        super.onDestroy()
    }

    private inner class RequestHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val transactionId = msg.data.getString(KEYS.CL_TRANSACTIONID.key) ?: ""
            when (msg.what) {
                MessageCodes.ENQUEUE_REQUEST.code -> {
                    val replyTo = msg.replyTo ?: run {
                        SecureLogWrapper.e(TAG, "enqueue request of $transactionId has no reply messenger")
                        return
                    }
                    val holder = JavaObjectHolder(FileUtils(filesDir), replyTo)
                    val request = EnqueueRequest.fromBundle(msg.data) ?: run {
                        holder.sendFailure(transactionId, ERROR.CLIENT_ERROR_PARAMETER_MISSING.code)
                        return
                    }
                    leaseHandler.postRequest(request, holder)
                }
                MessageCodes.CANCEL.code -> leaseHandler.cancel(transactionId)
                else -> SecureLogWrapper.e(TAG, "unknown message code ${msg.what}")
            }
        }
    }

    companion object {
        const val TAG = "CLMService"
    }
}
