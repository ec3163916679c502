/*
 * Binds installed apps to app_list_item rows showing icon and name, and reports the tapped app's
 * package name through onItemClick.
 */
package reportissue

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.data.InstalledApp

import ui.list.InstalledAppViewHolder

class AppListAdapter(
    private val apps: List<InstalledApp>,
    private val onItemClick: (String) -> Unit
) : RecyclerView.Adapter<InstalledAppViewHolder>() {
    override fun onBindViewHolder(holder: InstalledAppViewHolder, position: Int) {
        val appInfo = apps[position]
        holder.iconView.setImageDrawable(appInfo.icon)
        holder.nameView.text = appInfo.appName
        // The listener is set on every bind, so a recycled holder reports the app now at this
        // position.
        holder.itemView.setOnClickListener { onItemClick(appInfo.appPackage) }
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstalledAppViewHolder {
        // Passing false for attachToRoot leaves attaching to RecyclerView, while parent still
        // supplies the layout params.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.app_list_item, parent, false)
        return InstalledAppViewHolder(view)
    }
}
