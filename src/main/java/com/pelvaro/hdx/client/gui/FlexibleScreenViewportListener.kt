/*
 * Pushes each viewport change into the canvas, moves the cursor to the focus point when it has
 * one, then redraws. canUpdate lets updates through only while the view is VISIBLE.
 */
package com.pelvaro.hdx.client.gui

import android.view.View
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import cursor.CursorLocation
import geometry.CursorPosition

class FlexibleScreenViewportListener internal constructor(
    private val view: View,
    private val activity: ReceiverViewFlexibleScreenActivity,
    private val canvas: ViewportInfoView?,
    private val cursorLocation: CursorLocation
) :
    ScalingViewport.ViewportListener {
    override fun onViewportChanged(
        viewportInfo: ViewportInfo,
        focusPoint: CursorPosition
    ) {
        canvas!!.setViewport(viewportInfo)
        // A negative x or y means there is no focus point: the cursor stays where it is, but the
        // viewport is still set and the canvas still rendered.
        if (focusPoint.x >= 0 && focusPoint.y >= 0) {
            cursorLocation.moveTo(focusPoint.x, focusPoint.y)
        }
        canvas!!.render()
    }

    override fun canUpdate(focusPoint: CursorPosition): Boolean {
        if (view.visibility != View.VISIBLE) {
            return false
        }
        // When the view is visible, focusPoint is handed to the activity's own cursor location,
        // not to the one given to the constructor.
        activity.cursorLocation.getPosition(focusPoint)
        return true
    }
}
