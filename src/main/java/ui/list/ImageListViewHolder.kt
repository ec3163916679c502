/*
 * Wraps a row that contains a nested RecyclerView for showing an image list.
 */
package ui.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

class ImageListViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val imageList: RecyclerView = view.findViewById(R.id.image_list)
}
