/*
 * Holds a file row's name text and delete icon for the adapter to fill and wire; the holder sets
 * no listeners itself.
 */
package ui.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

class FileViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val fileNameView: TextView = view.findViewById(R.id.file_name)
    val deleteView: ImageView = view.findViewById(R.id.delete_image)

    private val rootView = view
}
