/*
 * Handles window size changes for the flexible screen activity. It first records the orientation
 * through resolveOrientation, then has the activity request a session size, which is skipped
 * during an orientation change, and resizes the display view when both sizes are positive. If the
 * orientation-change flag is set after a request went through, it retries the same size after 500
 * ms. Each call ends by posting a cursor re-layout.
 */
package com.pelvaro.hdx.client.gui

import app.logging2.Logger2

class WindowSizeListener(
    private val activity: ReceiverViewFlexibleScreenActivity,
    private val builder: SessionLayoutBuilder,
    private val calculator: SessionSizeCalculator,
    private val sessionSizeManager: SessionSizeRequester,
    private val orientationChangeProgress: SystemSoftKeyboard.KeyboardFlags,
    private val viewportLayout: ViewportController
) : SizeListener {

    override fun onSizeChanged(
        width: Int,
        height: Int,
        oldWidth: Int,
        oldHeight: Int,
        left: Int,
        top: Int
    ) {
        // A zero area is only logged; the positive-size checks below then skip the size request
        // and the resize.
        if ((width == 0) || (height == 0)) {
            Logger2.info("ReceiverViewFlexibleScreenActivity", "Android delivered zero area window, w=$width,h=$height")
        }
        // The orientation is stored in the builder before updateSessionSize reads it.
        builder.orientation = activity.resolveOrientation(
            builder.orientation,
            activity.resources.configuration.orientation,
            orientationChangeProgress
        )
        val skipNext = activity.updateSessionSize(
            width,
            height,
            builder.orientation,
            calculator,
            sessionSizeManager,
            ReceiverViewFlexibleScreenActivity.sharedCanvas,
            orientationChangeProgress
        )
        if (width > 0 && height > 0) {
            viewportLayout.resizeDisplayView(left, top, width, height)
        }
        if (!skipNext && orientationChangeProgress.isSkipNext) {
            // Handle the size again later while the orientation change is still in progress.
            ReceiverViewFlexibleScreenActivity.handler.postDelayed({
                // The flag is checked again so the retry is dropped if the orientation change has
                // finished; otherwise the call re-enters with the original arguments.
                if (orientationChangeProgress.isSkipNext) {
                    onSizeChanged(width, height, oldWidth, oldHeight, left, top)
                }
            }, 500L)
        }
        // Posted, so the cursor view is laid out again after the current handling finishes.
        ReceiverViewFlexibleScreenActivity.handler.post {
            activity.cursorView!!.requestLayout()
        }
    }
}
