/*
 * Minimal PipHelper for use without an activity: it hands out fresh, empty views, reports no top
 * offset and ignores picture-in-picture sizing and parameters.
 */
package com.pelvaro.hdx.client.util

import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import display.PipHelper

open class SnapshotViewHelper(private val context: Context): PipHelper {
    override fun getImageView(): ImageView {
        return ImageView(context)
    }

    override fun getTopOffset(): Int {
        return 0
    }

    /**
     * Runs the interface's default restore only on API 26 and later, where picture-in-picture
     * params exist; below that it does nothing.
     */
    override fun restoreState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.restoreState()
        }
    }

    override fun updateStatus(status: String) {
        super.updateStatus(status)
    }

    override fun setPipWidth(width: Int) {

    }

    // Stand-alone: no activity of its own to put into picture-in-picture.
    override fun setPipParams(params: PictureInPictureParams) {
    }

    var pipEnabled: Boolean = false

    override fun prepareForPip() {
    }

    /**
     * A new View on each call, so callers never share one instance.
     */
    override fun getView(): View {
        return View(context)
    }

    override fun moveLauncherTasksToFront(manager: ActivityManager) {
        super.moveLauncherTasksToFront(manager)
    }

    override fun hasLauncherTask(manager: ActivityManager): Boolean {
        return super.hasLauncherTask(manager)
    }
}
