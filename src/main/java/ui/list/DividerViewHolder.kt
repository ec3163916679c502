/*
 * Holds a divider row whose whole view, when clicked, reports the LOG_SETTINGS position to the
 * callback.
 */
package ui.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.views.ItemCallback

class DividerViewHolder (view: View, callback: ItemCallback) : RecyclerView.ViewHolder(view) {
    val dividerView: View = view.findViewById(R.id.top_div)

    init {
        view.setOnClickListener { onSettingsClicked(callback, it) }
    }

    /**
     * Sends a fixed position rather than this holder's adapter position, so the row's place in the
     * list does not matter.
     */
    private fun onSettingsClicked(callback: ItemCallback, view: View) {
        callback.onPositionClicked(ReportIssuePositions.LOG_SETTINGS.position)
    }
}
