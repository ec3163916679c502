/*
 * Shows a remote session on a flexible desktop screen, using the session state of a source
 * ReceiverViewActivity that is handed over through the companion before launch. onCreate copies
 * that pending source, registers itself as the current instance, takes the profile and shared
 * canvas from the resolved session UI connector, fills a viewport holder from the desktop
 * rectangle and then builds its layout through SessionLayoutBuilder. Configuration changes refresh
 * the display monitor, request a session size from its logical bounds and update the viewport
 * again. The factory methods give the layout a HID dispatcher that shifts x positions by the
 * viewport offset, a key listener, a soft keyboard delegate and cursor objects that share the
 * connector's cursor location.
 */
package com.pelvaro.hdx.client.gui

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.hdx.client.ReceiverConfigFile
import com.pelvaro.hdx.client.icaprofile.PropertySource
import com.pelvaro.hdx.client.util.Converter
import app.logging2.DisplayScreenManager
import app.logging2.Logger2
import app.dex.DexHelper
import display.DeviceUtils
import app.input.InputEventSink
import app.input.KeyMouseDispatcher
import geometry.CursorPosition
import cursor.CursorLocation
import com.pelvaro.hdx.client.gui.ViewportInfoView
import render.RenderParams

class ReceiverViewFlexibleScreenActivity : AppCompatActivity() {
    /**
     * Set in onCreate from the configuration profile of the resolved session.
     */
    internal var profile: PropertySource? = null
    /**
     * Copied from the companion's pending source in onCreate and cleared by
     * handleConfigurationChange; once it is null, resolveSessionUIConnector falls back to the
     * activity's own connector.
     */
    var sourceReceiverViewActivity: ReceiverViewActivity? = null
        private set
    internal var cursorView: View? = null
    internal var viewportView: RenderParams? = null
    /**
     * Created with the activity and used only when there is no source activity.
     */
    private var ownSessionUIConnector: SessionUIConnector? = SessionUIConnector()
    internal var unikeyMode = false
    /**
     * The cursor position store (last size) of the session UI connector in use, resolved on each
     * access.
     */
    internal val cursorLocation: CursorLocation
        get() = resolveSessionUIConnector()!!.lastSize
    /**
     * Inflates layouts with no parent view; onCreate passes it to SessionLayoutBuilder.
     */
    private val viewFactory: ViewFactory = ViewFactory { resid ->
        window.layoutInflater.inflate(resid, null)
    }
    /**
     * Taken from the source activity's toolbar state in onCreate.
     */
    internal var viewportTracker: BitFlagSet? = null

    /**
     * The input connection of the session view, restarted on pointer input and reset on Enter or
     * Space.
     */
    var touchInputController: BaseImeConnection? = null

    /**
     * The pointer overrides in createHidDispatcher and the Enter/Space branch of createKeyListener
     * dereference this connection with !!, so it has to be set before those events arrive.
     */
    fun setInputConnection(connection: BaseImeConnection?) {
        touchInputController = connection
    }

    // Uses the session UI connector of the source ReceiverViewActivity when there is one,
    // otherwise this activity's own connector.
    internal fun resolveSessionUIConnector(): SessionUIConnector? {
        return if (sourceReceiverViewActivity == null) ownSessionUIConnector else sourceReceiverViewActivity!!.getSessionUIConnector()
    }

    /**
     * Copies the desktop rectangle into the viewport holder: for a rectangle (0,0,1920,1080) the
     * info gets left 0, top 0, right 1920, bottom 1080, width 1920 and height 1080, the four
     * remaining ints 0 and scale 1.0. initViewportView must run first, and the desktop rectangle
     * must not be null. The hover offset of the HID dispatcher reads its x shift from this info.
     */
    fun updateViewport() {
        val viewportBounds: Rect? = DexHelper.getDesktopRect()
        viewportView!!.setViewportInfo(
            ViewportInfo(
                4,
                viewportBounds!!.left,
                viewportBounds.top,
                viewportBounds.right,
                viewportBounds.bottom,
                viewportBounds.width(),
                viewportBounds.height(),
                0,
                0,
                0,
                0,
                1.0f
            )
        )
    }

    /**
     * Applies the hardware acceleration configuration to a view based on the setting.
     */
    fun applyHardwareAcceleration(view: View, config: ReceiverConfigFile.HardwareAcceleration) {
        Logger2.trace(2L, "Hardware acceleration configuration: $config")
        // VERSION enables the hardware layer just like ON; any other value leaves the view as it
        // is.
        when (config) {
            ReceiverConfigFile.HardwareAcceleration.ON -> DeviceUtils.enableHardwareLayer(view)
            ReceiverConfigFile.HardwareAcceleration.OFF -> DeviceUtils.disableHardwareLayer(view)
            ReceiverConfigFile.HardwareAcceleration.VERSION -> {
                Logger2.debug(
                    2L,
                    "Android version running is Honeycomb or later - enabling hardware acceleration"
                )
                DeviceUtils.enableHardwareLayer(view)
            }
            else -> {}
        }
    }

    /**
     * Updates the session size based on the current orientation and available dimensions,
     * unless an orientation change is in progress.
     *
     * @return whether an orientation change was in progress
     */
    fun updateSessionSize(
        width: Int,
        height: Int,
        orientation: Int,
        sessionSizeCalculator: SessionSizeCalculator,
        sessionSizeManager: SessionSizeRequester,
        canvas: ViewportInfoView?,
        orientationChangeProgress: SystemSoftKeyboard.KeyboardFlags
    ): Boolean {
        // The flag is read before anything else; when it is set no size is requested, and the
        // caller learns from the return value that this size was ignored.
        val skipNext = orientationChangeProgress.isSkipNext
        // A zero or negative dimension also skips the request, but the result still only reflects
        // the flag.
        if (!skipNext && width > 0 && height > 0) {
            // The calculator is updated first so that getWidth and getHeight for this orientation
            // reflect the new dimensions.
            sessionSizeCalculator.update(orientation, width, height)
            val sessionWidth: Int = sessionSizeCalculator.getWidth(orientation)
            val sessionHeight: Int = sessionSizeCalculator.getHeight(orientation)
            // canvas must be non-null whenever a request is made, since density and scale come
            // from its display info.
            sessionSizeManager.requestSize(
                sessionWidth,
                sessionHeight,
                false,
                canvas!!.displayInfo.density,
                canvas.displayInfo.scale
            )
        }
        return skipNext
    }

    /**
     * Records in the orientation change progress whether the orientation differs from the
     * stored one.
     *
     * @return the new orientation if it differs, otherwise the stored one
     */
    fun resolveOrientation(
        currentOrientation: Int,
        newOrientation: Int, orientationChangeProgress: SystemSoftKeyboard.KeyboardFlags
    ): Int {
        // The isVisible flag marks the change: stored 1 and new 2 sets it true and returns 2,
        // while 1 and 1 sets it false and returns the stored 1. Either way the result equals
        // newOrientation.
        orientationChangeProgress.isVisible = currentOrientation != newOrientation
        return if (orientationChangeProgress.isVisible) {
            newOrientation
        } else currentOrientation
    }

    fun createScreenLayout(
        unikey: Boolean,
        layoutInflater: ViewFactory,
        sessionSizeManager: SessionSizeRequester,
        sessionSizeCalculator: SessionSizeCalculator
    ): Converter<Boolean, RelativeLayout> {
        // The builder itself is the Converter; onCreate applies it to the tablet check to get the
        // root layout.
        return SessionLayoutBuilder(
            this@ReceiverViewFlexibleScreenActivity,
            layoutInflater,
            unikey,
            sessionSizeCalculator,
            sessionSizeManager
        )
    }

    /**
     * Returns true only in Samsung desktop mode with a source activity that is full screen; the
     * source is then taken out of full screen and dropped, so later connector lookups use this
     * activity's own connector. onCreate finishes on true, while onRestart ignores the result.
     */
    fun handleConfigurationChange(configuration: Configuration): Boolean {
        if (DeviceUtils.isSamsungDesktopMode(configuration) && sourceReceiverViewActivity != null && sourceReceiverViewActivity!!.isFullScreen) {
            sourceReceiverViewActivity!!.toggleFullScreen()
            sourceReceiverViewActivity = null
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The monitor is refreshed before its logical bounds are read, so the size request that
        // follows uses the new bounds.
        resolveSessionUIConnector()!!.displayMonitor
            .refresh()

        val rect = resolveSessionUIConnector()!!.displayMonitor
            .logicalBounds
        resolveSessionUIConnector()!!.sizeManager
            .requestSize(rect.width(), rect.height(), true, 0, 0)

        // Runs after the size request, so the viewport reflects the new desktop rectangle.
        updateViewport()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val configuration = resources.configuration
        if (handleConfigurationChange(configuration)) {
            finish()
            return
        }
        // setSourceActivity must have been called before launch, because the toolbar state read
        // below dereferences the source with !!.
        sourceReceiverViewActivity = pendingSourceActivity
        currentActivity = this
        // With a source present, both values come from the source's connector.
        profile = resolveSessionUIConnector()!!.session.config.profile
        sharedCanvas = resolveSessionUIConnector()!!.sessionHost
        val intent = intent
        viewportTracker = sourceReceiverViewActivity!!.toolbarState
        // The extra defaults to false when absent.
        val unikey = intent.getBooleanExtra("IntentKeyUnikey", false)
        // The holder must exist before updateViewport fills it.
        initViewportView()
        updateViewport()

        val contentView =
            createScreenLayout(
                unikey,
                viewFactory,
                resolveSessionUIConnector()!!.sizeManager,
                resolveSessionUIConnector()!!.sizeCalculator
            ).apply(DeviceUtils.isTablet(this))
        // The content view is set before hideSystemUi changes the decor view's flags.
        setContentView(contentView)

        hideSystemUi()
        val visibleRect = Rect()
        this.window.decorView.getWindowVisibleDisplayFrame(visibleRect)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (sourceReceiverViewActivity != null) {
            // Brings the source activity back to the front when this one goes away.
            sourceReceiverViewActivity!!.bringToFront()
        }
    }

    override fun onRestart() {
        super.onRestart()
        val config = resources.configuration
        handleConfigurationChange(config)
    }

    /**
     * Each forwarded pointer x gets hoverOffsetX added, and y passes through unchanged. For
     * example, outside display mode 2 with a viewport left edge of 1920, x 100 becomes 2020; in
     * mode 2 with a right edge of 1920 it becomes -1820.
     */
    fun createHidDispatcher(androidHidDispatcher: KeyMouseDispatcher): InputEventSink.ForwardingEventSink {

        return object : InputEventSink.ForwardingEventSink(androidHidDispatcher) {
            // In display mode 2 the offset is the negated right edge of the viewport,
            // otherwise its left edge.
            private val hoverOffsetX: Int
                get() {
                    return if (DisplayScreenManager.getMode() == 2) {
                        -viewportView!!.viewportInfo.viewportRect.right
                    } else {
                        viewportView!!.viewportInfo.viewportRect.left
                    }
                }

            /**
             * Moves are shifted but, unlike button and wheel events, do not restart the input
             * connection.
             */
            override fun mouseMove(timeStamp: Long, x: Float, y: Float): Boolean {
                return super.mouseMove(timeStamp, x + hoverOffsetX, y)
            }

            override fun mouseUp(
                timeStamp: Long,
                scrollClicks: Int,
                x: Float,
                y: Float,
                id: Int
            ): Boolean {
                // The input connection is restarted before the event is forwarded.
                touchInputController!!.restartInput()
                return super.mouseUp(timeStamp, scrollClicks, x + hoverOffsetX, y, id)
            }

            override fun mouseWheel(
                timeStamp: Long,
                dX: Float,
                dY: Float,
                id: Float
            ) {
                // An event with id 0 is dropped entirely, without restarting input or forwarding
                // it.
                if (id == 0.0f) {
                    return
                }
                touchInputController!!.restartInput()

                // dX is the wheel event's x position (KeyMouseDispatcher.mouseWheel takes x, y
                // and the amount), so it gets the same horizontal offset as the other x positions.
                super.mouseWheel(timeStamp, dX + hoverOffsetX, dY, id)
            }

            override fun mouseDown(
                timeStamp: Long,
                scrollClicks: Int,
                x: Float,
                y: Float,
                id: Int
            ): Boolean {
                touchInputController!!.restartInput()
                return super.mouseDown(timeStamp, scrollClicks, x + hoverOffsetX, y, id)
            }
        }
    }

    fun createSoftKeyboard(softKeyboard: SoftKeyboardController?): ISoftKeyboard {
        return FlexibleScreenKeyboardDelegate(softKeyboard)
    }

    /**
     * The listener gets this activity along with the cursor view, the canvas and the cursor
     * location to write to.
     */
    fun createCursor(
        cursor: View,
        canvas: ViewportInfoView,
        writableCursorLocation: CursorLocation
    ): ScalingViewport.ViewportListener {
        return FlexibleScreenViewportListener(
            cursor,
            this,
            canvas,
            writableCursorLocation
        )
    }

    fun createKeyListener(softKeyboard: SoftKeyboardController?): View.OnKeyListener {
        // Returning true consumes the event; false lets it pass on to further handling.
        return TouchInputHandler.wrapKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                // A back press while the keyboard is up dismisses the keyboard.
                if (softKeyboard != null && softKeyboard.state == ISoftKeyboard.State.UP) {
                    softKeyboard.addWhenShown(ISoftKeyboard.StateListener.NO_OP)
                }
                return@wrapKeyListener true
            }

            // Only the key-up of Ctrl+Alt+Backspace is consumed, after logging it; the key-down
            // returns false.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.hasModifiers(KeyEvent.META_CTRL_ON or KeyEvent.META_ALT_ON) && event.action == KeyEvent.ACTION_UP) {
                Logger2.info("KeyboardTest", "Ctrl+Alt+Backspace")
                return@wrapKeyListener true
            }
            // Enter or Space on key-up detaches the input connection, but the event is still not
            // consumed.
            if ((event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_SPACE) && event.action == KeyEvent.ACTION_UP) {
                touchInputController!!.onDetach()
            }
            false
        }
    }

    // Forwards cursor updates to the session's cursor location and lays out the cursor view again.
    fun createCursorLocation(
        cursor: View,
        canvas: ViewportInfoView
    ): CursorLocation {
        // Each call goes through the cursorLocation property, so it reaches whichever connector
        // resolveSessionUIConnector picks at that moment.
        return object : CursorLocation {

            override fun moveTo(x: Int, y: Int) {
                cursorLocation.moveTo(x, y)
                cursor.requestLayout()

                // The canvas is redrawn only when this flag is set; otherwise just the cursor view
                // is laid out again.
                if (canvas.isSet(268435456)) {
                    canvas.render()
                }
            }

            override fun getPosition(point: CursorPosition) {
                cursorLocation.getPosition(point)
            }
        }
    }

    /**
     * Applies full screen mode parameters to this activity.
     */
    fun hideSystemUi() {
        val decorView = window.decorView

        // The flags let the layout extend behind the system bars and hide the status bar, and the
        // sticky immersive flag keeps the bars hidden after a swipe briefly shows them.
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Creates the view holding the viewport info.
     */
    fun initViewportView() {
        viewportView =
            ViewportHolder()
    }

    /**
     * Static state shared across instances; WindowSizeListener posts its retries and cursor
     * re-layouts through this handler.
     */
    companion object {
        internal var sharedCanvas: ViewportInfoView? = null
        internal val handler: Handler = Handler()
        /**
         * Set in onCreate; refreshViewport acts on it.
         */
        private var currentActivity: ReceiverViewFlexibleScreenActivity? = null
        private var pendingSourceActivity: ReceiverViewActivity? = null

        @JvmStatic
        fun getSourceActivity(): ReceiverViewActivity? {
            return pendingSourceActivity
        }

        fun getInstance(): ReceiverViewFlexibleScreenActivity? {
            return currentActivity
        }

        /**
         * Does nothing when no instance is registered.
         */
        @JvmStatic
        fun refreshViewport() {
            if (getInstance() != null) {
                val viewportActivity = getInstance()
                viewportActivity!!.updateViewport()
            }
        }

        @JvmStatic
        fun setSourceActivity(activity: ReceiverViewActivity?) {
            pendingSourceActivity = activity
        }

        fun setInstance(activity: ReceiverViewFlexibleScreenActivity?) {
            currentActivity = activity
        }
    }
}
