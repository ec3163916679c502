/*
 * Shows the add-image row and reports a click anywhere on it to the callback as the SCREENSHOTS
 * position.
 */
package ui.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.views.ItemCallback

class AddImageViewHolder(view: View, callback: ItemCallback): RecyclerView.ViewHolder(view) {

    val addImageView: TextView = view.findViewById(R.id.add_image)

    init {
        // The listener is set once per holder, so a recycled holder keeps the same callback.
        view.setOnClickListener { onScreenshotsClicked(callback, it) }
    }

    /**
     * The clicked view is unused, and the position sent is a fixed constant rather than the
     * adapter position.
     */
    private fun onScreenshotsClicked(callback: ItemCallback, view: View) {
        callback.onPositionClicked(ReportIssuePositions.SCREENSHOTS.position)
    }
}
