/*
 * Dialog click handler with an empty body, so a click does nothing.
 */
package nordevia

import android.content.DialogInterface

class ClosePromptListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
