/*
 * Builds the session's root layout for the flexible-screen activity. createLayout wires the cursor
 * view, key row, keyboard bar, soft keyboard, optional extended modifier key row, HID dispatcher
 * chain, gesture and touch handling and the size-change listener into one screen. It then
 * registers that screen's renderer on the shared canvas and hands the layout to the canvas. apply
 * delegates to createLayout so the builder works as a Converter from a Boolean to a layout. The
 * orientation recorded at the end of each build is read by the nested IME factory, and
 * pendingRunnable carries the value returned by the previous attachRenderer call into the next
 * build.
 */
package com.pelvaro.hdx.client.gui

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputConnection
import android.widget.RelativeLayout
import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback
import com.pelvaro.client.module.vd.multitouch.MtVcTouchData
import com.pelvaro.hdx.client.HdxUtil
import com.pelvaro.hdx.client.LogHelper
import com.pelvaro.hdx.client.capability.DeviceEdgeCase
import com.pelvaro.hdx.client.icaprofile.ICAProfile
import com.pelvaro.hdx.client.icaprofile.PropertySource.PropertyReader
import com.pelvaro.hdx.client.util.Converter
import com.pelvaro.hdx.client.util.IntSource
import cursor.CursorLocation
import app.featureflag.FeatureFlagManager
import app.input.InputEventSink
import app.keyboard.modifier.ModifierKeyHandler
import java.util.concurrent.atomic.AtomicReference
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

/**
 * Each call to createLayout builds a fresh layout and replaces the stored layout, screen view and
 * input connection with the new ones.
 */
class SessionLayoutBuilder internal constructor(
    private val activity: ReceiverViewFlexibleScreenActivity,
    inputViewFactory: ViewFactory,
    private val isLandscape: Boolean,
    private val calculator: SessionSizeCalculator,
    private val sizeRequester: SessionSizeRequester
) :
    Converter<Boolean, RelativeLayout> {
    /**
     * Stays 0 until the first createLayout finishes, so until then the predictive-text check in
     * InputConnectionViewFactory never sees a landscape value.
     */
    internal var orientation = 0
    /**
     * The modifier key handler's attach callback force-unwraps this, so that callback must not
     * fire before createLayout assigns it from the screen result.
     */
    private var inputView: BaseImeConnection? = null
    internal var screenView: ReceiverViewFlexibleScreen? = null
    private var softKeyboard: SoftKeyboardController? = null
    private var layout: RelativeLayout? = null
    private val inputViewFactory: ViewFactory
    /**
     * Starts as a no-op. Each build runs the runnable returned by the previous attachRenderer
     * before attaching again, so the first build runs nothing.
     */
    private var pendingRunnable: Runnable = Runnable {}

    init {
        this.inputViewFactory = inputViewFactory
    }

    /**
     * Requires sharedCanvas, the session UI connector, viewportView and viewportTracker to be set beforehand,
     * since each is force-unwrapped here.
     */
    fun createLayout(isLandscape: Boolean): RelativeLayout {
        // The cursor is set on the session UI connector and then read back, so sessionCursor is
        // whatever the connector holds after the set.
        val cursorDelegate = DelegatingViewWrapper(activity.cursorLocation)
        val cursorView = DelegatingView.inflateWith(R.layout.cursor_view, inputViewFactory, cursorDelegate)
        activity.cursorView = cursorView
        val cursor = activity.createCursorLocation(cursorView, ReceiverViewFlexibleScreenActivity.sharedCanvas!!)
        activity.resolveSessionUIConnector()!!.setSizeListener(cursor)
        val sessionCursor = activity.resolveSessionUIConnector()!!.getSizeListener()

        val density: Float = activity.resources.displayMetrics.density
        // The blink layout's size scales with screen density, for example 110 × 2.0 = 220 pixels
        // on a density-2 screen.
        val keyRowDelegate = DelegatingView.inflateWith(
            R.layout.key_row,
            inputViewFactory,
            BlinkLayout(activity.cursorLocation, (density * 110).toInt())
        )
        val keyboardBar: View = inputViewFactory.createView(R.layout.keyboard_bar).findViewById(R.id.keyboard_bar)
        val viewportListener = activity.createCursor(cursorView, ReceiverViewFlexibleScreenActivity.sharedCanvas!!, cursor)
        activity.resolveSessionUIConnector()!!.setViewportListener(viewportListener)
        val viewportController = activity.resolveSessionUIConnector()!!.getViewportController()
        val sessionFocusAreaController = activity.resolveSessionUIConnector()!!.getViewportHandler()
        val mrvcSoftKeyboard: ISoftKeyboard = activity.createSoftKeyboard(softKeyboard)
        activity.resolveSessionUIConnector()!!.setSoftKeyboard(mrvcSoftKeyboard)
        // The extended key row exists only when the profile enables it; otherwise null is passed
        // on to ModifierKeyHandler.create.
        val modifierKeyRow: View? =
            if (PropertyReader.getBoolean(activity.profile, ICAProfile.extendedKeyboardEnabledKey, false)) {
                inputViewFactory.createView(R.layout.extended_keyboard)
            } else null
        if (modifierKeyRow != null) {
            ModifierKeyHandler.updateButtons(
                modifierKeyRow,
                PropertyReader.getLong(activity.profile, ICAProfile.extendedKeyboardMapKey, 10, 0L)
            )
        }
        val androidHidDispatcher = activity.resolveSessionUIConnector()!!.getHidDispatcher()
        // The holder must be filled before TouchEventForwardingDetector is constructed, because
        // that constructor reads it with get() once and keeps the value.
        val modifierKeyHandler = AtomicReference<ModifierKeyHandler?>()
        // Extended keyboard on top of the focus area cache, on top of a logging wrapper of the HID dispatcher
        modifierKeyHandler.set(
            ModifierKeyHandler.create(
                sessionFocusAreaController.createKeyboardAwareListener(
                    InputEventSink.InputEventSinkLogger.wrapWithLogging(
                        activity.createHidDispatcher(androidHidDispatcher),
                        LogHelper.createLogger(Log.INFO, LogHelper.LOG_HIDEVENTS, "IAndroidHidDispatcher.")
                    ),
                    ReceiverViewFlexibleScreenActivity.sharedCanvas, mrvcSoftKeyboard
                ),
                modifierKeyRow
            ) { inputView!!.onAttach() }
        )
        // Takes the method's isLandscape argument, while admScale further down uses the value
        // given to the constructor.
        val inputViewCreator = InputConnectionViewFactory(activity, isLandscape, this)
        // Requires activity.viewportView to be set beforehand.
        val panHandler = PanHandler.PanHandlers.create(viewportController, activity.viewportView!!, activity.cursorLocation, cursorView)
        val flingHandler =
            FlingHandler.FlingHandlers.create(viewportController, ReceiverViewFlexibleScreenActivity.handler)
        val fadeOut: Animation =
            AnimationUtils.loadAnimation(activity, R.anim.fade_out)
        // Reads the display width on every call, so consumers see the current viewport width, not
        // the width at build time.
        val sourceView =
            IntSource { ReceiverViewFlexibleScreenActivity.sharedCanvas!!.viewport.displayViewSize.x }
        val rawListener =
            CustomGestureDetector.withTwoFingerLogging(
                CursorGestureListener(
                    activity, cursorView, sessionCursor, keyRowDelegate, keyboardBar, panHandler, flingHandler, fadeOut, sourceView
                ),
                LogHelper.createLogger(Log.INFO, 524288L, "GestureDetector.")
            )
        val admMode: Int = ReceiverConfigManager.getSettings().getGestureThreshold()
        val canvas = ReceiverViewFlexibleScreenActivity.sharedCanvas!!
        val viewportTracker = activity.viewportTracker!!
        // 100 when the builder was constructed for landscape, otherwise -1, regardless of the
        // argument passed to createLayout.
        val admScale = if (this.isLandscape) 100 else -1
        // True when the package manager reports the distinct-multitouch touchscreen feature; the
        // value is passed through as isMTDisabled.
        val isMTDisabled: Boolean =
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)
        // A substring test on the edge-case list, so the flag is on only if that exact
        // colon-delimited token is present.
        val fixRightClick: Boolean = DeviceEdgeCase.EDGE_CASES.contains(":FixRightClick:")
        val eventMapper = InputListener.InputLogger.wrapWithLogging(
            TouchEventForwardingDetector(
                activity, cursorView, modifierKeyHandler, rawListener, admMode, canvas, viewportTracker, admScale, isMTDisabled, fixRightClick
            ),
            LogHelper.createLogger(Log.INFO, 524288L, "IEventMapper.")
        )
        val keyboardFlags = SystemSoftKeyboard.KeyboardFlags()
        // Size changes go to WindowSizeListener through a logging wrapper tagged with the geometry
        // log category.
        val socketListener = SizeListener.LoggingSizeChangeListener.withLogging(
            WindowSizeListener(activity, this, calculator, sizeRequester, keyboardFlags, viewportController),
            LogHelper.createLogger(Log.INFO, LogHelper.LOG_GEOMETRY, "ViewOnSizeChangedListener.")
        )
        val keyListener = activity.createKeyListener(softKeyboard)
        val result = ReceiverViewFlexibleScreen.createScreen(
            inputViewFactory, inputViewCreator, ReceiverViewFlexibleScreenActivity.sharedCanvas!!, activity.viewportView!!, eventMapper, socketListener
        )
        // The stored layout, screen view and input connection all come from this one result,
        // replacing those of any earlier build.
        layout = result.getLayout()
        screenView = result.view
        screenView!!.setOnKeyListener(keyListener)
        screenView!!.keepScreenOn = true
        inputView = result.inputConnection
        activity.setInputConnection(inputView)
        // Registers under a fixed name, so each build registers its renderer under the same key.
        ReceiverViewFlexibleScreenActivity.sharedCanvas!!.renderers.register("DeviceDisplaySessionRenderer", result.createRenderer())
        // The previous attachment's runnable runs before the new attachment, and the new return
        // value is kept for the next build.
        pendingRunnable.run()
        pendingRunnable = ReceiverViewFlexibleScreenActivity.sharedCanvas!!.attachRenderer(
            ReceiverViewFlexibleScreenActivity.sharedCanvas!!.renderers
        )
        ReceiverViewFlexibleScreenActivity.sharedCanvas!!.setView(layout)

        // A non-null local copy that shadows the property for the remaining steps.
        val screenView: ReceiverViewFlexibleScreen = this.screenView!!
        val mode = ReceiverConfigManager.getSettings().getHardwareAcceleration()
        activity.applyHardwareAcceleration(screenView, mode)
        // Saved last, so the orientation seen by the IME factory is the one current when this
        // build finished.
        orientation = activity.resources.configuration.orientation
        return layout!!
    }

    override fun apply(isLandscape: Boolean): RelativeLayout {
        return createLayout(isLandscape)
    }

    /**
     * Gesture listener that suppresses press feedback while the activity is in unikey mode and
     * makes a two-finger tap toggle the cursor view.
     */
    internal class CursorGestureListener(
        private val activity: ReceiverViewFlexibleScreenActivity,
        private val cursorView: View,
        cursor: CursorLocation?,
        keyRow: View,
        keyboardBar: View,
        panHandler: PanHandler,
        flingHandler: FlingHandler,
        fadeOut: Animation,
        sourceView: IntSource
    ) :
        SecondScreenGestureListener(flingHandler, panHandler, cursor, cursorView, keyRow, keyboardBar, fadeOut, sourceView) {
        override fun onShowPress(e: MotionEvent) {
            if (!activity.unikeyMode) {
                super.onShowPress(e)
            }
        }

        override fun onTwoFingerTap(e: MotionEvent): Boolean {
            super.onTwoFingerTap(e)
            // Only GONE becomes VISIBLE; VISIBLE or INVISIBLE becomes GONE. The tap is always
            // reported as consumed.
            cursorView.visibility = if (cursorView.visibility == View.GONE) View.VISIBLE else View.GONE
            return true
        }
    }

    /**
     * Chooses the IME connection type for the screen view from the profile, the proxy-IME feature
     * flag and the saved orientation.
     */
    private class InputConnectionViewFactory(
        private val activity: ReceiverViewFlexibleScreenActivity,
        private val isLandscape: Boolean,
        private val layoutBuilder: SessionLayoutBuilder
    ) :
        Converter<View, BaseImeConnection> {
        override fun apply(view: View): BaseImeConnection {
            val inputLogger = LogHelper.createLogger(Log.INFO, 262144L, "InputConnection.")
            val connectionView: BaseImeConnection
            // The plain logged connection is used only when the profile enables local IME, the
            // proxy IME feature flag is off and HdxUtil reports support; any other combination
            // takes the predictive-text branch.
            if (PropertyReader.getBoolean(activity.profile, ICAProfile.localImeKey, false)
                && !FeatureFlagManager.getInstance().isFeatureEnabled(activity.getString(R.string.featureProxyImeConnection), false)
                && HdxUtil.isSupported()
            ) {
                connectionView = LoggedInputConnectionView(inputLogger, view)
            } else {
                // Predictive text stays off when the orientation saved at the last build is
                // landscape, unless this factory was created in landscape mode.
                val predictText: Boolean =
                    PropertyReader.getBoolean(activity.profile, ICAProfile.predictiveTextKey, false)
                        && (isLandscape || layoutBuilder.orientation != Configuration.ORIENTATION_LANDSCAPE)
                connectionView = LoggedFlagInputConnectionView(inputLogger, view, predictText)
            }
            return connectionView
        }

        /**
         * Connection with both base flags false; its InputConnection is the base wrapper with the
         * InputConnection logger attached.
         */
        private class LoggedInputConnectionView internal constructor(
            private val inputConnectionLogger: LogHelper.Logger,
            connection: View?
        ) : BaseImeConnection(connection, false, false) {
            override fun createConnection(): InputConnection {
                return BaseImeConnection.wrapConnection(this, inputConnectionLogger)
            }
        }

        /**
         * Same as LoggedInputConnectionView except that the third base flag carries the
         * predictive-text decision.
         */
        private class LoggedFlagInputConnectionView internal constructor(
            private val inputConnectionLogger: LogHelper.Logger,
            connection: View?,
            predictText: Boolean
        ) : BaseImeConnection(connection, false, predictText) {
            override fun createConnection(): InputConnection {
                return BaseImeConnection.wrapConnection(this, inputConnectionLogger)
            }

            override fun deleteSurroundingText(after: Int, before: Int): Boolean {
                return super.deleteSurroundingText(after, before)
            }
        }
    }

    /**
     * Touch handler that swallows events while a touch is being consumed and otherwise sends
     * qualifying touches to the multi-touch channel before falling back to the base handler.
     */
    private class TouchEventForwardingDetector internal constructor(
        private val activity: ReceiverViewFlexibleScreenActivity,
        private val cursorView: View,
        modifierKeyHandler: AtomicReference<ModifierKeyHandler?>,
        rawListener: CustomGestureDetector.TwoFingerGestureListener,
        admMode: Int,
        canvas: ViewportInfoView,
        viewportTracker: BitFlagSet,
        admScale: Int,
        isMTDisabled: Boolean,
        fixRightClick: Boolean
    ) :
        TouchInputHandler(
            activity,
            modifierKeyHandler.get(),
            rawListener,
            null,
            canvas,
            cursorView,
            modifierKeyHandler.get(),
            viewportTracker,
            admMode,
            admScale,
            isMTDisabled,
            fixRightClick
        ) {
        /**
         * While true, every event is swallowed and reported as handled until an ACTION_UP clears
         * it.
         */
        private var consumingTouch = false

        override fun handleScroll(e: MotionEvent, xDiff: Float, yDiff: Float): Boolean {
            return super.handleScroll(e, xDiff, yDiff)
        }

        /**
         * The consuming check comes first, so the multi-touch path is never reached while a touch
         * is being consumed.
         */
        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (consumingTouch) {
                if (e.action == MotionEvent.ACTION_UP) {
                    consumingTouch = false
                }
                return true
            }
            // Touch input goes straight to the multi-touch channel when it is active and the cursor is hidden
            if (activity.sourceReceiverViewActivity != null) {
                val controller: ReceiverViewActivity = activity.sourceReceiverViewActivity!!
                if (controller.getTouchCallback() !== IMtVcTouchEventsCallback.NullTouchEventsCallback) {
                    // Diverts only when bit 4 of the viewport tracker is set and the cursor view
                    // is not visible, and it requires the activity's viewportTracker to be
                    // non-null here.
                    if (activity.viewportTracker!!.isSet(4) && cursorView.visibility != View.VISIBLE) {
                        // Compares the whole source value, so only an event whose source equals
                        // SOURCE_MOUSE exactly is kept out of the multi-touch path.
                        if (e.source != InputDevice.SOURCE_MOUSE) {
                            val touchData = MtVcTouchData.convertAndroidEventToTouchData(
                                e, ReceiverViewFlexibleScreenActivity.sharedCanvas!!.viewport
                            )
                            // If conversion yields the null touch data, nothing is sent and the
                            // event falls through to the base handler.
                            if (touchData != MtVcTouchData.NullMtVcTouchData) {
                                activity.sourceReceiverViewActivity!!.getTouchCallback().sendTouchData(touchData)
                                return true
                            }
                        }
                    }
                }
            }
            return super.onTouchEvent(e)
        }
    }
}
