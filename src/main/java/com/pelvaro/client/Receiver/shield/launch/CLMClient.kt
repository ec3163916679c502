/*
 * Runs one lease launch transaction against CLMService through a bound Messenger. initialize
 * stores the progress dialog and creates a reply handler on its own HandlerThread. It then binds
 * and blocks on lock until onServiceConnected publishes serviceMessenger or cancelLaunch sets
 * canceled. launch sends an enqueue Bundle whose replies go to that handler, and cancelLaunch
 * sends a CANCEL message keyed by transactionId. The atomic flags are shared between calling
 * threads and the connection callbacks, and unbindService resets them, quits the reply looper and
 * dismisses the dialog.
 */
package com.pelvaro.client.Receiver.shield.launch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger

import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.presenters.BrowserPresenter
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.shield.utils.TelemetryLaunchUtils
import com.pelvaro.client.Receiver.ui.dialogs.LeaseLaunchProgressDialog
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.clmsdk.CLMService

import lease.launch.CLMClientHandler
import lease.launch.LeaseLaunchHandler
import sync.LeaseSyncStatus

import org.json.JSONException

import java.util.concurrent.atomic.AtomicBoolean

class CLMClient(
    val transactionId: String,
    val leaseLaunchHandler: LeaseLaunchHandler,
    val presenter: BrowserPresenter,
    val isTelemetryLaunch: Boolean

) {

    private val logTag = "Shield:CLMClient"
    /**
     * Set on disconnect; the next onServiceConnected reports CLMSERVICE_CRASH to
     * leaseLaunchHandler and unbinds.
     */
    private val crashed = AtomicBoolean(false)
    private val context: Context = CitrixApplication.getAppContext()
    var serviceMessenger: Messenger? = null
    private var clientHandler: CLMClientHandler? = null
    private var dialog : LeaseLaunchProgressDialog? = null

    /**
     * Monitor for handing serviceMessenger from the connection callback to the thread blocked in
     * bindService; every wait and notifyAll on it sits inside synchronized(lock).
     */
    private val lock: Object = Object()
    /**
     * Bounds only a single wait; the loop in bindService rechecks its condition and waits again.
     */
    private val bindTimeoutMillis = 10000L// 10 seconds

    val bound = AtomicBoolean(false)
    /** From the bind request until the service connects or the client unbinds. */
    val bindingInProgress = AtomicBoolean(false)
    val canceled = AtomicBoolean(false)
    /**
     * quitSafely lets replies already queued on the handler run before its thread stops; nulling
     * clientHandler makes any later launch log an error and send nothing.
     */
    private fun dismissDialog() {
        AppLog.debug(logTag, "dismiss dialog and quit the looper for $transactionId.")
        clientHandler?.looper?.quitSafely()
        clientHandler = null

        dialog?.dismiss()
    }

    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            synchronized(lock) {
                // Published under lock so the notifyAll below wakes bindService with the messenger
                // already visible.
                serviceMessenger = Messenger(service)
                AppLog.debug(
                    logTag,
                    "release the lock after service initialize for $transactionId."
                )
                lock.notifyAll()
            }

            bound.set(true)
            bindingInProgress.set(false)
            // A cancel that arrived during binding is carried out once connected, which also
            // dismisses the dialog.
            if (canceled.get())  {
                AppLog.debug(logTag, "destroy the client when user cancel the launch for $transactionId")
                unbindService()
            }

            // Runs after a disconnect followed by a reconnect. If the cancel branch above already
            // unbound, crashed is false by now (unbindService cleared it), so no crash error is
            // reported.
            if (crashed.get()) {
                AppLog.debug(logTag, "clm service crash for $transactionId")
                leaseLaunchHandler.handleLaunchError(
                    presenter,
                    transactionId,
                    LeaseLaunchErrorType.CLMSERVICE_CRASH.code
                )

                unbindService()
                crashed.set(false)
            }
        }

        // The binding itself stays registered after a disconnect, so crashed records it and
        // unbindService can still unbind while bound is false.
        override fun onServiceDisconnected(name: ComponentName) {
            serviceMessenger = null
            bound.set(false)
            AppLog.info(
                logTag,
                "CLM Service disconnected for $transactionId. Set crash to true."
            )
            crashed.set(true)
        }
    }

    @Throws(Exception::class)
    fun bindService() {
        synchronized(lock) {
            AppLog.debug(logTag, "Bind CLM service for $transactionId")
            val serviceIntent = Intent(context, CLMService::class.java)
            // Holds Context.bindService's result, false when the bind request is refused.
            bindingInProgress.set(context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE))

            // Leaves only when the messenger is set or the launch is canceled. For example, if
            // onServiceConnected fires after 3 s, the first wait returns early and the loop ends.
            while (serviceMessenger == null && !canceled.get()) {
                lock.wait(bindTimeoutMillis)
            }
        }
    }

    fun cancelLaunch() {
        // Set before taking the lock, so the waiting loop sees it as soon as notifyAll wakes it.
        canceled.set(true)
        synchronized(lock) {
            AppLog.debug(logTag, "release the lock after cancel the request for $transactionId")
            lock.notifyAll()
        }

        val cancelMessage = Message.obtain()
        cancelMessage.what = CLMService.MessageCodes.CANCEL.code
        cancelMessage.data = getTransactionIdBundle()
        // The cancel is sent only if the service is connected; otherwise it is only logged, and
        // the canceled flag alone stops the pending bind.
        serviceMessenger.also {
            if(it != null) {
                AppLog.debug(logTag, "Send the cancel message with transactionId: $transactionId")
                it.send(cancelMessage)
            } else {
                AppLog.debug(logTag, "mService not initialize for $transactionId")
            }
        }
    }

    fun unbindService() {
        // crashed is checked as well because onServiceDisconnected has already cleared bound while
        // the binding still exists.
        if (bound.get() || crashed.get()) {
            AppLog.debug(logTag, "Unbind CLM service for $transactionId")
            context.unbindService(serviceConnection)
            bound.set(false)
            crashed.set(false)
        }
        // Cleared whether or not an unbind happened, so a bind that never connected is no longer
        // reported as in progress.
        bindingInProgress.set(false)

        dismissDialog()
    }

    /**
     * Needs initialize to have succeeded first: without the messenger and reply handler the request
     * is only logged and dropped.
     */
    fun launch(sfResource: SfResource, store: StoreFrontStore, telemetry: Boolean) {
        val enqueueMessage = Message.obtain()
        enqueueMessage.what = CLMService.MessageCodes.ENQUEUE_REQUEST.code

        // Null when the resource lacks a resource key or launch preference; the message is then
        // dropped by the check below.
        val enqueueBundle = createEnqueueBundle(sfResource, store, telemetry)
        serviceMessenger.also {service ->
            clientHandler.also { handler ->
                if (service != null && handler != null && enqueueBundle != null) {
                    AppLog.debug(logTag, "Send the enqueue message with transactionId: $transactionId")
                    enqueueMessage.data = enqueueBundle
                    // The service's replies for this request are delivered to clientHandler on its
                    // own looper thread.
                    enqueueMessage.replyTo = Messenger(handler)
                    service.send(enqueueMessage)
                } else {
                    AppLog.error(logTag, "mService/clientHandle/enqueueBundle not initialize for $transactionId")
                }

            }
        }
    }

    fun createClientHandler() : CLMClientHandler{
        // Each call starts a new thread; it ends when dismissDialog quits its looper.
        val handlerThread = HandlerThread("clmClientThread").apply {
            start()
        }

        //create a CLM callback handler on its own handler thread
        return CLMClientHandler(handlerThread.looper, this)
    }

    fun getTransactionIdBundle(): Bundle {
        val cancelBundle = Bundle().apply {
            putString(CLMService.KEYS.CL_TRANSACTIONID.key, transactionId)
        }

        return cancelBundle
    }

    @Throws(JSONException::class)
    fun createEnqueueBundle(sfResource: SfResource, store: StoreFrontStore, telemetry: Boolean) : Bundle? {
        // Gathers the sync folder, device id and the primary document's fields; the primary
        // document itself may be null, which leads to the null return below.
        val syncFolder = LeaseSyncStatus.getSyncFolder(store)
        val deviceId = ServiceLocator.getShieldUtilsHelper().getDeviceUuid()
        val resourceKey = sfResource.primaryDocument?.resourceKey
        val launchPreference = sfResource.primaryDocument?.launchPreference

        //check the resourceKey and launchPreference in the sfResource
        if (resourceKey == null || launchPreference === null) {
            AppLog.error(logTag, "resource key or launchPreference missed in the resource object.")

            return null
        }

        AppLog.debug(logTag, "Enqueue request of $transactionId: $syncFolder, $deviceId, $resourceKey, $launchPreference")
        val enqueueBundle = Bundle().apply {
            putString(CLMService.KEYS.CL_SYNC_FOLDER.key, syncFolder)
            putString(CLMService.KEYS.CL_TRANSACTIONID.key, transactionId)
            putString(CLMService.KEYS.CL_DEVICEID.key, deviceId)
            putString(CLMService.KEYS.CL_RESOURCEKEY.key, resourceKey)
            // The fixed literal "offline" is always sent under CL_OFFLINESTRING.
            putString(CLMService.KEYS.CL_OFFLINESTRING.key, "offline")

            putString(CLMService.KEYS.CL_LAUNCHPREF.key, launchPreference)
            // Only the telemetry parameter decides this; the isTelemetryLaunch property is not
            // read here.
            if (telemetry) {
                val storeId = store.storeId
                val telemetryLaunchJson = TelemetryLaunchUtils.buildTelemetryLaunchJson(storeId)
                AppLog.debug(logTag, "Enqueue for telemetry launch: $telemetryLaunchJson")
                putString(CLMService.KEYS.CL_TELEMETRY.key, telemetryLaunchJson)
            }
        }

        return  enqueueBundle
    }

    fun initialize(progressDialog: LeaseLaunchProgressDialog?) : Boolean {
        // An already bound client returns true without replacing the dialog or creating another
        // handler thread.
        if (bound.get()) {
            AppLog.debug(logTag, "CLM Service is already bound for $transactionId")
            return true
        }

        //initialize the CLM Service connection
        try {
            // The dialog is stored before the blocking bind, so an unbind during the wait can
            // dismiss it.
            dialog = progressDialog
            clientHandler = createClientHandler()
            // Blocks until connected or canceled, so initialize also must not be called on the main
            // thread.
            bindService()

            //If the request was canceled while waiting, no launch will run.
            if (canceled.get()) {
                AppLog.debug(logTag, "get the lock due to request canceled for $transactionId")

                return false
            } else {
                AppLog.debug(logTag, "get the lock after mService initialize for $transactionId")

                return true
            }
        } catch (exception: Exception) {
            // Any exception from creating the handler or binding, including an interrupted wait,
            // ends here with false.
            bindingInProgress.set(false)
            AppLog.error(logTag, "Couldn\'t bind the CLM service with exception: ${exception.message} for ${transactionId}")

            return false
        }
    }
}
