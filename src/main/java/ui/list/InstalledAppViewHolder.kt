/*
 * Caches an installed app row's icon and name views so that binding avoids repeated findViewById
 * lookups.
 */
package ui.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

class InstalledAppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val iconView: ImageView = view.findViewById(R.id.installed_app_icon)
    val nameView: TextView = view.findViewById(R.id.app_name)
}
