/*
 * Inflates a layout into an AlertDialog and shows it at once. Back and outside touches cannot
 * cancel the dialog, so it returns the view and the dialog so that the caller can wire up the
 * controls and dismiss it.
 */
package display

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog

object DialogInflater {
    fun inflateDialog(context: Context, dialogLayoutResource: Int): Pair<View, AlertDialog> {
        // With a null parent, the layout_ attributes of the root view are not applied.
        val view = LayoutInflater.from(context).inflate(dialogLayoutResource, null as ViewGroup?)
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(view)
        val dialog = dialogBuilder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        return Pair(view, dialog)
    }
}
