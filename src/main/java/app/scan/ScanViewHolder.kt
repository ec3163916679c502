/*
 * Holds one grid cell's image and delete button and turns a delete tap into an id for the
 * listener. The tapped position is read from the RecyclerView at click time and used to index the
 * list passed in by ScanGridAdapter.
 */
package app.scan

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import scanevents.ScanEventListener
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import nordevia.BriroTiaItem

class ScanViewHolder(view: View, scannedBitmaps: List<BriroTiaItem>,  eventCallBack: ScanEventListener) : RecyclerView.ViewHolder(view)
{
    var gridImage: ImageView = view.findViewById(R.id.brirotia_grid_imageview)
    private var deleteButton: ImageView = view.findViewById(R.id.brirotia_deletebutton)
    var scannedItems: List<BriroTiaItem> = scannedBitmaps
    var eventCallback: ScanEventListener = eventCallBack

    init {
        deleteButton.setOnClickListener(this::onDeleteClick)
    }

    private fun onDeleteClick(v: View?)
    {
        // The position is read when the click happens, not at bind time, so it reflects the cell's
        // current place in the list.
        val index = this.adapterPosition
        // NO_POSITION means the holder is not currently bound, so the tap is ignored instead of
        // indexing the list with -1.
        if (index != RecyclerView.NO_POSITION) {
            eventCallback.onDelete(scannedItems[index].id)
        }
    }
}
