/*
 * Runs a WorkManager job that asks the MAM SDK to refresh its resources and turns the outcome into
 * the work result. startWork wraps the asynchronous SDK call in a ListenableFuture through
 * CallbackToFutureAdapter and hands its completer to refreshPolicy. refreshPolicy starts a
 * dedicated HandlerThread for the SDK callbacks and shows a toast at start and on each outcome.
 * Whichever callback fires sets the future and quits the thread, and the work stays in progress
 * until then.
 */
package com.pelvaro.client.Receiver.mdm

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.sdk.appcore.api.MamSdk
import com.pelvaro.sdk.appcore.api.MamSdkArgs
import com.pelvaro.sdk.appcore.api.MamSdkCallback
import com.pelvaro.sdk.appcore.api.MamSdkResults
import com.google.common.util.concurrent.ListenableFuture

class PolicyRefreshWorker(val appContext : Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext,workerParams) {

    /**
     * Refreshes the MAM SDK resources on a background thread and completes the future with the outcome
     */
    private fun refreshPolicy(completer : CallbackToFutureAdapter.Completer<Result>?, mamSdk: MamSdk) {
        AppLog.info("PolicyRefreshWorker","Policy Refresh works called");
        Toast.makeText(appContext,appContext.getString(R.string.start_refresh_policy),Toast.LENGTH_SHORT).show()
        // The SDK callbacks run on this dedicated looper thread. The thread is quit once a
        // callback has reported the outcome.
        val policyRefreshThread = HandlerThread("PolicyRefreshWorkerThread")
        policyRefreshThread.start()
        // The handler is bound to the new thread's looper, so the SDK delivers onSuccess and
        // onFailure on that thread.
        val backgroundHandler = Handler(policyRefreshThread.looper)
        mamSdk.refreshResources(appContext, backgroundHandler, object : MamSdkCallback {
            override fun onFailure(results: MamSdkResults?) {
                Toast.makeText(appContext,appContext.getString(R.string.refresh_policy_error),Toast.LENGTH_SHORT).show()
                AppLog.info("PolicyRefreshWorker","Policy Refresh error:"+results?.mamSdkException?.localizedMessage)
                // Result.failure reports this run as failed rather than asking WorkManager to
                // retry it.
                completer?.set(Result.failure())
                // quitSafely lets messages already queued on the looper finish before the thread
                // stops.
                policyRefreshThread.quitSafely()
            }

            override fun onSuccess(results: MamSdkResults?) {
                Toast.makeText(appContext,appContext.getString(R.string.refresh_policy_success),Toast.LENGTH_SHORT).show()
                AppLog.info("PolicyRefreshWorker","Policy Refresh success")
                completer?.set(Result.success())
                policyRefreshThread.quitSafely()
            }
        })
    }

    override fun startWork(): ListenableFuture<Result> {
        AppLog.info("PolicyRefreshWorker","Policy refresh start works");
        // getFuture calls this block immediately with the completer. The returned future completes
        // only when a refresh callback sets it.
        return CallbackToFutureAdapter.getFuture {
            completer: CallbackToFutureAdapter.Completer<Result>? ->
            val mamSdkArgs = MamSdkArgs(null, null, null, null, null, null, null)
            val mamSdk = MamSdk.getInstance(appContext,mamSdkArgs)
            refreshPolicy(completer, mamSdk)
        }
    }

    companion object
}
