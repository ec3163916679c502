/*
 * Lists attached images by name and turns a tap on a row's delete view into an IMAGE_LIST change
 * on the shared ItemCallback, carrying the row index.
 */
package reportissue

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.data.Image
import com.pelvaro.client.Receiver.logger.views.ItemCallback

import ui.list.FileViewHolder

class ImageListAdapter(private val items: List<Image>, private val callback: ItemCallback) :
    RecyclerView.Adapter<FileViewHolder>() {

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val fileName = items[position].name

        // With an empty name the text is left unset, so a recycled holder keeps its old label.
        if (!TextUtils.isEmpty(fileName)) {
            holder.fileNameView.text = fileName
        }
        holder.deleteView.setOnClickListener { handleImageClick(it, position) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.image_list_item, parent, false)
        return FileViewHolder(view)
    }

    private fun handleImageClick(view: View, position: Int) {
        // The first argument tags the change as coming from the image list, and the second is the
        // index into items captured at bind time.
        getCallback().onReportValueChanged(ReportIssuePositions.IMAGE_LIST.position, position)
    }

    fun getCallback(): ItemCallback {
        return callback
    }
}
