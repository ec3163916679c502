/*
 * Handles a pick from a list of output formats. The chosen label is compared, ignoring case, with
 * the localized PDF and JPEG strings, and the matching BriroTiaManager conversion starts with the
 * manager's cropped items, the session and filesDir.
 */
package nordevia

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import scancallbacks.ScanSession

class FormatChoiceListener(
    private val format_options: Array<String>,
    private val activity: AppCompatActivity,
    private val manager: BriroTiaManager,
    private val session: ScanSession
) : DialogInterface.OnClickListener {



    override fun onClick(dialog: DialogInterface, which: Int) {
        // An index at or past the array's end returns before any progress dialog appears.
        if (format_options.isEmpty() || format_options.size <= which) return

        val pdf = activity.getString(R.string.brirotia_format_Pdf)
        val jpeg = activity.getString(R.string.brirotia_format_Jpeg)

        val chosen = format_options[which]
        // Shown before matching, so it appears for any in-range choice, even one that matches
        // neither format.
        manager.showProgressDialog(activity)

        when {

            chosen.equals(pdf, ignoreCase = true) -> { manager.startPdfConversionAsync(manager.croppedItems, session, activity.filesDir) }

            chosen.equals(jpeg, ignoreCase = true) -> { manager.startJpegConversionAsync(manager.croppedItems, session, activity.filesDir) }
        }
    }

}
