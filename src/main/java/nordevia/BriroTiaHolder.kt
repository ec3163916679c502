package nordevia

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

// Main rapid scan instance holder
class BriroTiaHolder {
    companion object {
        // singleton instance
        private lateinit var briroTiaInstance: PermissionResultHandler

        /**
         * This stays an empty path until initialize sets it to the app's files directory.
         */
        var outputDir: File = File("")

        // main looper handler
        private val mainHandler = Handler(Looper.getMainLooper())

        val logTag = "CtxBriroTia"
        val baseRequestCode = 78790
        val cameraCaptureRequestCode = 700
        val storagePermissionRequestCode = 900
        val scanManageStorageRequestCode = 907
        val conversionManageStorageRequestCode = 910

        /**
         * conversionManageStorageRequestCode is not in this list, so checks that use the list do not match it.
         */
        val allRequestCodes = arrayListOf(
            baseRequestCode,
            cameraCaptureRequestCode,
            storagePermissionRequestCode,
            scanManageStorageRequestCode

        )

        fun requireInstance(): PermissionResultHandler {
            return briroTiaInstance

        }


        fun requireCallbacks(): BriroTiaCallbacks {
            // The cast only succeeds when the stored instance also implements BriroTiaCallbacks.
            return briroTiaInstance as BriroTiaCallbacks
        }


        @JvmStatic
        fun initialize(ctx: Context) {
            outputDir = ctx.filesDir
            // Calling this again replaces the singleton with a new manager and drops the old
            // state.
            briroTiaInstance = BriroTiaManager()
        }

        /**
         * Both return the Handler's boolean, which is false if the main looper is quitting.
         */
        fun postToMain(runnable: Runnable) = mainHandler.post(runnable)

        fun postDelayedToMain(runnable: Runnable, millis: Long) =
            mainHandler.postDelayed(runnable, millis)
    }
}
