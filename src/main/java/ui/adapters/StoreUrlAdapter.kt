/*
 * Backs a spinner-style list of URL strings. Each row is inflated from a layout once, and its
 * TextView lookup is cached in a holder stored in the view's tag. Recycled rows then only have
 * their text reset.
 */
package ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

class StoreUrlAdapter(private val mContext: Context, private var storeUrlList: List<String>)
    : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getItem(position: Int): String {
        return storeUrlList[position]
    }
    override fun getCount(): Int {
        return storeUrlList.size
    }

    /**
     * The position doubles as the id, so ids stay stable only while the list order does not
     * change.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: SpinnerViewHolder
        if (convertView == null) {
            // Inflated with a null parent, so the root's layout parameters are not resolved
            // against the spinner.
            view = inflater.inflate(R.layout.store_spinner_layout, null)
            holder = SpinnerViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // Assumes every convertView came from this adapter; the tag cast throws for any other
            // view.
            holder = view.tag as SpinnerViewHolder
        }
        holder.urlView.text = storeUrlList[position]
        return view
    }

    class SpinnerViewHolder(view: View) {
        val urlView: TextView = view.findViewById(R.id.store_url_tv)
    }

}
