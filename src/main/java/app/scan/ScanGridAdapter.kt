/*
 * Shows a list of BriroTiaItem entries as RecyclerView grid cells, each displaying the item's
 * croppedBitmap. The adapter keeps the list and listener it was built with and gives both to every
 * ScanViewHolder it creates, so delete clicks look up ids in the same list the cells are bound
 * from.
 */
package app.scan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import scanevents.ScanEventListener
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import nordevia.BriroTiaItem

class ScanGridAdapter(scannedBitmaps: List<BriroTiaItem>, eventCallBack: ScanEventListener) :
    RecyclerView.Adapter<ScanViewHolder>()
{
    private var scannedItems: List<BriroTiaItem> = scannedBitmaps
    private var eventCallback: ScanEventListener = eventCallBack

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanViewHolder
    {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.brirotia_grid_item, parent, false)
        // The holder needs the list and callback to turn its own position into an item id when
        // delete is tapped.
        return ScanViewHolder(view, scannedItems, eventCallback)
    }

    override fun onBindViewHolder(holder: ScanViewHolder, position: Int)
    {
        val item = scannedItems[position]
        holder.gridImage.setImageBitmap(item.croppedBitmap)
    }

    /**
     * The count comes from the list the adapter was built with, so it matches what the holders
     * index into.
     */
    override fun getItemCount() = scannedItems.size
}
