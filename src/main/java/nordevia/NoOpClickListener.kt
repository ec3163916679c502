package nordevia

import android.content.DialogInterface

/**
 * Used for dialog buttons that only need to close the dialog.
 */
class NoOpClickListener : DialogInterface.OnClickListener {
    // no-op click handler for dialogs
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Do nothing
    }
}
