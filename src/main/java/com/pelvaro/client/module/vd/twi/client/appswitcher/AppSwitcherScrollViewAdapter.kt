/*
 * Binds each AppSwitcherAppDataInfo to a row inflated from app_switcher_item, showing its icon,
 * its thumbnail and its texts. A click on the row calls AppSwitcherUtil.setFocusByAppWinId with
 * that entry's appWinId. The row count is apps.size, read each time RecyclerView asks.
 */
package com.pelvaro.client.module.vd.twi.client.appswitcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

/** Lists the seamless session's apps; choosing one brings its window to the front. */
class AppSwitcherScrollViewAdapter(private val apps: List<AppSwitcherAppDataInfo>) :
  RecyclerView.Adapter<AppSwitcherScrollViewAdapter.ViewHolder>() {

  /**
   * Each view is looked up once per inflated row; a view the layout lacks stays null and is
   * skipped during binding.
   */
  class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val appIcon: ImageView? = view.findViewById(R.id.appSwitcherAppIcon)
    val appNameTextView: TextView? = view.findViewById(R.id.appSwitcherAppName)
    val appCurrentScreenWindowName: TextView? = view.findViewById(R.id.appSwitcherWindowName)
    val appCurrentScreenThumbnail: ImageView? = view.findViewById(R.id.appSwitcherThumbnail)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
    ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.app_switcher_item, parent, false))

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val app = apps[position]
    AppSwitcherUtil.setTextView(holder, app)
    holder.appIcon?.setImageBitmap(app.appIcon)
    holder.appCurrentScreenThumbnail?.setImageBitmap(app.appCurrentScreenThumbnail)
    // Every bind replaces the old listener, so a recycled row focuses the app that it now shows.
    holder.itemView.setOnClickListener { AppSwitcherUtil.setFocusByAppWinId(app.appWinId) }
  }

  override fun getItemCount(): Int = apps.size
}
