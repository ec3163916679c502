/*
 * Receives an onChanged notification and passes it on to every callback registered in
 * remoteCallbacks. The loop runs under a lock because a RemoteCallbackList allows only one
 * broadcast at a time. A RemoteException from one callback is skipped silently, and a
 * RuntimeException is logged; in both cases the loop goes on to the next callback.
 */
package app.policy

import android.os.RemoteCallbackList
import android.os.RemoteException
import app.logging.Log2

open class PolicyCallbackImpl : IPolicyCallback.Stub() {
    @JvmField
    val remoteCallbacks: RemoteCallbackList<IPolicyCallback>?

    init {
        remoteCallbacks = RemoteCallbackList()
    }

    override fun onChanged() {
        Log2.log("PolicyCallbackImp", "Callback onChange received in service from BR")
        synchronized(this) {
            if (remoteCallbacks != null) {
                val callbacks = remoteCallbacks.beginBroadcast()
                try {
                    for (i in 0 until callbacks) {
                        try {
                            remoteCallbacks.getBroadcastItem(i)
                                .onChanged()
                        } catch (ignored: RemoteException) {
                        } catch (ignored: RuntimeException) {
                            Log2.logError("PolicyCallbackImp", "Caught RuntimeException in broadcast" + ignored.message)
                        }
                    }
                } finally {
                    // Runs even if the loop throws, since every beginBroadcast must be matched by
                    // finishBroadcast before another broadcast can begin.
                    remoteCallbacks.finishBroadcast()
                }
            }
        }
    }
}
