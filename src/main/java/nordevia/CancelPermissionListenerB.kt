/*
 * Same as CancelPermissionListener: logs the cancellation warning under BriroTiaHolder.logTag and
 * ignores which button was pressed.
 */
package nordevia

import android.content.DialogInterface
import display.AppLogger

class CancelPermissionListenerB : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val msg = "User Cancelled giving permission, go away peacefully"
        AppLogger.warn(BriroTiaHolder.logTag, msg)

    }
}
