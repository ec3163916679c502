package ui.list

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.views.ItemCallback

/**
 * The report's subject line; each edit is reported to the callback under the SUBJECT position.
 */
class SubjectViewHolder(view: View, callback: ItemCallback) : RecyclerView.ViewHolder(view) {
    val subjectView: EditText = view.findViewById(R.id.subject)

    init {
        subjectView.addTextChangedListener(ReportTextWatcher(callback, ReportIssuePositions.SUBJECT.position))
    }
}

/** Reports the text of a report field after each change. */
internal class ReportTextWatcher(private val callback: ItemCallback, private val position: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        callback.onReportValueChanged(position, s?.toString())
    }
}
