/*
 * Builds a monitor layout description from Android display state. Each layout request creates a
 * new display provider from the media router and display manager and stores it in a shared
 * companion field. It then reads the screen count, the primary display id and the per-screen rects
 * from that provider. The monitor array getter reads the stored field, so
 * getCtxDisplayScreenHelperInstance must run at least once before the getter is used.
 */
package com.pelvaro.client.module.vd.thinwire.two

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaRouter
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect
import app.logging2.DisplayProvider
import app.logging2.DisplayScreenManager

class MultiMonitorHelper {

    companion object {
        private var ctxDisplayScreenHelper: DisplayProvider? = null

        @JvmStatic
        fun getCtxDisplayScreenHelperInstance(context: Context): DisplayProvider {
            val appContext = context.applicationContext
            val mr = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            ctxDisplayScreenHelper = DisplayScreenManager(appContext, mr, dm)
            // A new provider replaces the stored one on every call; nothing is reused between
            // calls.
            return ctxDisplayScreenHelper as DisplayScreenManager
        }
        @JvmStatic
        fun getMonitorLayoutInfo(context: Context): MonitorLayoutInfo {
            val screenHelper = getCtxDisplayScreenHelperInstance(context)
            // toByte keeps only the low eight bits, so a count or id above 127 turns negative.
            return MonitorLayoutInfo(screenHelper.getScreens().size.toByte(),screenHelper.getPrimaryDisplayId().toByte(), monitorsInfoArr)
        }

        // The work area is taken from the same screen rects as the monitor rect.
        @JvmStatic
        val monitorsInfoArr: Array<MonitorInfo?>
            get() {
                // The !! throws a NullPointerException if no provider has been stored yet.
                val rectArray = ctxDisplayScreenHelper!!.getScreenRects()
                val workAreaArray = ctxDisplayScreenHelper!!.getScreenRects()

                // Each screen rect is copied into a new TwiRect, and its work area comes from the
                // second rect array at the same index.
                return Array<MonitorInfo?>(rectArray.size) { index ->
                    MonitorInfo(TwiRect(rectArray[index]), TwiRect(workAreaArray[index]))
                }
            }
    }

}
