/*
 * Helpers for the app switcher UI. They read the visible windows from TwiWindowManager's store,
 * turn each one into an AppSwitcherAppDataInfo for the list, and focus a window chosen by its host
 * ID. They also convert screen and thumbnail sizes from pixels to dp and pick a layout resource by
 * orientation. The object keeps no state of its own; every window lookup reads TwiWindowManager's
 * store afresh.
 */
package com.pelvaro.client.module.vd.twi.client.appswitcher

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowInfo
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager

import java.text.SimpleDateFormat
import java.util.Date

import app.logging2.Logger2 as SGLog

object AppSwitcherUtil {
  const val TAG = "AppSwitcherFeature"
  const val PTAG = "AppSwitcherFeature Performance"

  @JvmStatic
  fun getCurrentTime(): String {
    val currentTime = Date()
    // A new formatter is built on each call, using the default locale and time zone, and the
    // output has millisecond precision after a colon.
    val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS")
    return simpleDateFormat.format(currentTime)
  }

  private fun getTwiWindowInfoByWinId(appWinId: Long): TwiWindowInfo {
    // Only visible windows are kept, and the LinkedHashMap keeps the store's iteration order.
    val windowInfoMap = TwiWindowManager.getWindowStore().filter { windowInfo -> windowInfo.value.isVisible == true }.toMap(LinkedHashMap())

    // If no visible window has this host ID, an empty TwiWindowInfo is returned instead of null.
    // If several match, the last one in store order wins.
    var currentAppWindowInfo = TwiWindowInfo()
    for (element in windowInfoMap) {
      if (element.value.hostID == appWinId) {
        currentAppWindowInfo = element.value
      }
    }
    return currentAppWindowInfo
  }

  fun getAppScreenThumbnailWidth(context: Context?, recyclerView: RecyclerView) : Int? {
    // This measures the first child, so the list must already have laid out at least one item.
    return context?.let { px2dip(it, recyclerView.getChildAt(0).width) }
  }

  fun getAppSwitcherAppDataInfoList(): List<AppSwitcherAppDataInfo>{
    val windowInfoMap = getWindowStore()
    val appSwitcherAppDataInfoList : MutableList<AppSwitcherAppDataInfo> = mutableListOf()
    for (windowInfoItem in windowInfoMap) {
      val appSwitcherAppDataInfo = AppSwitcherAppDataInfo()
      // Each visible window becomes one entry, in store order. Its hostID becomes appWinId, the
      // key that setFocusByAppWinId matches later.
      appSwitcherAppDataInfo.appCurrentScreenThumbnail = windowInfoItem.value.previewBitmap
      appSwitcherAppDataInfo.appName = windowInfoItem.value.appName
      appSwitcherAppDataInfo.appIcon = windowInfoItem.value.iconBitmap
      appSwitcherAppDataInfo.appCurrentScreenWindowName = windowInfoItem.value.windowName
      appSwitcherAppDataInfo.appWinId = windowInfoItem.value.hostID
      appSwitcherAppDataInfoList.add(appSwitcherAppDataInfo)
    }
    return appSwitcherAppDataInfoList
  }

  fun getDeviceScreenHeight(context: Context?): Int? {
    val deviceHeight = context?.resources?.displayMetrics?.heightPixels
    // A null context gives null and skips the conversion.
    return context?.let { px2dip(it, deviceHeight!!) }

  }

  fun getDeviceScreenWidth(context: Context?): Int? {
    val deviceWidth = context?.resources?.displayMetrics?.widthPixels
    return context?.let { px2dip(it, deviceWidth!!) }

  }

  fun getParentLayoutParams(): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
  }

  fun getWindowStore(): Map<Long, TwiWindowInfo>{
      // fetch all visible app info from TwiWindowManager
      return TwiWindowManager.getWindowStore().filter { windowInfo -> windowInfo.value.isVisible }.toMap(LinkedHashMap())
  }

   fun isScreenOrientationLandscape(context: Context?) : Boolean{
    val orientation = context!!.resources.configuration.orientation
    return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      SGLog.debug(TAG, "Current screen is landscape")
      true
    }
    else {
      SGLog.debug(TAG, "Current screen is vertical")
      false
    }
  }

  /**
   * Adding 0.5 before truncating rounds to the nearest dp. For example, 301 px at density 2.0
   * gives 150.5 + 0.5 = 151, while 300 px gives 150.5, which truncates to 150.
   */
  fun px2dip(context: Context, pxValue: Int): Int =
    (pxValue / context.resources.displayMetrics.density + 0.5f).toInt()

  /**
   * This unwraps ContextWrapper layers recursively until it finds an Activity. A null context, or
   * one that is neither an Activity nor a wrapper, gives null.
   */
  fun scanForActivity(context: Context?): Activity? {
    when (context) {
      null -> return null
      is Activity -> return context
      is ContextWrapper -> return scanForActivity((context as ContextWrapper).baseContext)
    }

    return null
  }

  fun setContentBasedOnScreenOrientation(context: Context?, horizontalXmlId: Int, verticalXmlId:Int) : Int{
    // Any orientation other than landscape, including undefined, selects the vertical layout.
    return if (context!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      SGLog.debug(TAG, "Set layout to horizontalXmlId")
      horizontalXmlId
    }
    else {
      SGLog.debug(TAG, "Set layout to verticalXmlId")
      verticalXmlId
    }
  }

  fun setFocusByAppWinId(appWinId: Long?) {
    // A null ID skips both the lookup and the focus call. The log line then shows null.
    val currentAppWindowInfo = appWinId?.let { getTwiWindowInfoByWinId(it) }
    SGLog.debug(TAG, "Set focus on: ${currentAppWindowInfo?.appName}")
    //set focus on the selected window
    currentAppWindowInfo?.setFocus()
  }

  fun setHolderLayoutParams(holder: AppSwitcherScrollViewAdapter.ViewHolder, layoutParams: LinearLayout.LayoutParams) {
    holder.appCurrentScreenThumbnail?.layoutParams = layoutParams
  }

  fun setTextView(holder: AppSwitcherScrollViewAdapter.ViewHolder, dataInfo: AppSwitcherAppDataInfo) {
    holder.appNameTextView?.text= dataInfo.appName
    holder.appCurrentScreenWindowName?.text = dataInfo.appCurrentScreenWindowName
  }

}
