package com.pelvaro.client.module.vd.twi.client.appswitcher

import android.graphics.Bitmap

/** One entry of the app switcher: a seamless window's app, its icon and its latest preview. */
class AppSwitcherAppDataInfo {
  var appWinId: Long = 0
  var appName: String? = null
  var appIcon: Bitmap? = null
  var appCurrentScreenThumbnail: Bitmap? = null
  var appCurrentScreenWindowName: String? = null
}
