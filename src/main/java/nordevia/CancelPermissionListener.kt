/*
 * Dialog click handler that only logs a warning under BriroTiaHolder.logTag saying the user
 * cancelled the permission request.
 */
package nordevia

import android.content.DialogInterface
import display.AppLogger

class CancelPermissionListener : DialogInterface.OnClickListener {
     // listener for when user cancels permission dialog
    override fun onClick(dialog: DialogInterface, which: Int) {
        val msg = "User Cancelled giving permission, go away peacefully"
        AppLogger.warn(BriroTiaHolder.logTag, msg)

    }
}
