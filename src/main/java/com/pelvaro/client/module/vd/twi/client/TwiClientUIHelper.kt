/*
 * Adds and removes a horizontal RecyclerView, found by the appSwitcherStrip id, at the bottom of a
 * RelativeLayout. enableAppSwitcher first removes any strip that is already there, so repeated
 * calls leave a single strip. That strip shows the app list as AppSwitcherUtil returns it at that
 * moment.
 */
package com.pelvaro.client.module.vd.twi.client

import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.module.vd.twi.client.appswitcher.AppSwitcherScrollViewAdapter
import com.pelvaro.client.module.vd.twi.client.appswitcher.AppSwitcherUtil

/** Shows the app switcher, a strip of the session's apps along the bottom of the session layout, and hides it. */
object TwiClientUIHelper {

  fun enableAppSwitcher(view: View, layout: RelativeLayout) {
    disableAppSwitcher(view, layout)
    val strip = RecyclerView(view.context)
    strip.id = R.id.appSwitcherStrip
    strip.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
    strip.adapter = AppSwitcherScrollViewAdapter(AppSwitcherUtil.getAppSwitcherAppDataInfoList())
    // Full width and only as tall as its items, pinned to the layout's bottom edge.
    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
    layout.addView(strip, params)
  }

  fun disableAppSwitcher(view: View, layout: RelativeLayout) {
    // When no view has the id, findViewById returns null and nothing is removed.
    layout.findViewById<View>(R.id.appSwitcherStrip)?.let { layout.removeView(it) }
  }
}
