package ui.list

import android.widget.EditText
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.views.ItemCallback

/**
 * The report's description; each edit is reported to the callback under the DESCRIPTION position.
 */
class DescriptionViewHolder(view: View, callback: ItemCallback) : RecyclerView.ViewHolder(view) {
    val descriptionView: EditText = view.findViewById(R.id.description)

    init {
        descriptionView.addTextChangedListener(ReportTextWatcher(callback, ReportIssuePositions.DESCRIPTION.position))
    }
}
