/*
 * Shows the issue time text and reports a click anywhere on the row to the callback as the
 * ISSUE_TIME position.
 */
package ui.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.views.ItemCallback
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

class TimeViewHolder(view: View, callback: ItemCallback): RecyclerView.ViewHolder(view) {
    val timeView: TextView = view.findViewById(R.id.time)

    init {
        view.setOnClickListener { onTimeClicked(callback, it) }
    }

    /**
     * The clicked view is ignored, so the reported position is the same constant however the row
     * is placed or recycled.
     */
    private fun onTimeClicked(callback: ItemCallback, view: View) {
        callback.onPositionClicked(ReportIssuePositions.ISSUE_TIME.position)
    }
}
