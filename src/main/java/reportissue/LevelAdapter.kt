/*
 * Shows level strings as a list whose first row is a header and whose other rows are radio items
 * that receive itemClickCallback.
 */
package reportissue

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelvaro.Receiver.droid.ADDVALUEPART.R

import ui.list.BaseLevelViewHolder
import ui.list.LevelViewHolder
import ui.list.PlaceholderViewHolder

class LevelAdapter(
    private val levels: Array<String>,
    private val itemClickCallback: (Int) -> Unit,
    private val selected: Int
) :
    RecyclerView.Adapter<BaseLevelViewHolder>() {
    override fun onBindViewHolder(holder: BaseLevelViewHolder, position: Int) {
        // Every holder, header included, gets its string, its index and the selected index to
        // compare against.
        holder.bind(levels[position], position, selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseLevelViewHolder {
        return if (viewType == 0) {
            PlaceholderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.header_item, parent, false)
            )
        } else {
            LevelViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.radio_text_item, parent, false),
                itemClickCallback
            )
        }
    }

    override fun getItemCount(): Int {
        return levels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only row 0 gets type 0, which onCreateViewHolder inflates from header_item; for example,
        // position 2 gets type 1 and a LevelViewHolder.
        return if (position == 0) 0 else 1
    }
}
