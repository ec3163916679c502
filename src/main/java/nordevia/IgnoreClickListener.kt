package nordevia

import android.content.DialogInterface

/**
 * The dialog closes by default, so the click needs no handling.
 */
class IgnoreClickListener : DialogInterface.OnClickListener {
     // listener that just ignores any click
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Just dismiss
    }
}
