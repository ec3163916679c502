/*
 * Android image view that shows a remote session inside a layout and forwards all input to an
 * event mapper. createScreen places the view's dependencies in thread-locals, inflates the layout
 * so the view's constructor can pick them up, and then clears them. The view reports scroll
 * extent, offset and range from the viewport and session size. It draws through a renderer created
 * when the view is first attached. ClippedRenderer maps dirty session rectangles into zoomed view
 * coordinates before passing them to the base renderer.
 */
package com.pelvaro.hdx.client.gui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ImageView
import android.widget.RelativeLayout

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.hdx.client.util.Converter

import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import render.RenderParams

@SuppressLint("AppCompatCustomView")
class ReceiverViewFlexibleScreen(context: Context?, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var renderer: RendererFactory.FrameLayer? = null
    /**
     * These fields are read from the thread-locals while the view is being constructed. Building
     * the view outside createScreen finds them empty, and a null for any non-null field fails
     * right here.
     */
    private val inputConnection: BaseImeConnection? = inputConnectionFactories.get().apply(this)
    private val m_canvas: ViewportInfoView = s_canvas.get()
    private val viewPortContainer: RenderParams = s_viewPortContainer.get()
    private val sizeHandler: SizeListener? = viewportUpdaters.get()
    private val eventMapper: InputListener = s_eventMapper.get()

    /**
     * The scroll values describe the viewport's position within the full session size, in session
     * coordinates.
     */
    override fun computeHorizontalScrollExtent(): Int {
        return viewportInfo.viewportRect.width()
    }

    override fun computeHorizontalScrollOffset(): Int {
        return viewportInfo.viewportRect.left
    }

    override fun computeHorizontalScrollRange(): Int {
        return viewportInfo.sessionSize.width()
    }

    override fun computeVerticalScrollExtent(): Int
    {
        return viewportInfo.viewportRect.height()
    }

    override fun computeVerticalScrollOffset(): Int {
        return viewportInfo.viewportRect.top
    }

    override fun computeVerticalScrollRange(): Int {
        return viewportInfo.sessionSize.height()
    }

    /**
     * Read through m_canvas on every call, so each scroll query sees the current viewport.
     */
    val viewportInfo: ViewportInfo
        get() = m_canvas.viewport

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestFocus()
        // Created only on the first attach and reused after a detach and reattach. onDraw relies
        // on it, so drawing before the view is attached throws.
        if (renderer == null) renderer = RendererFactory.createRenderLayer(m_canvas, isHardwareAccelerated, ReceiverConfigManager.getSettings().getRenderSetting())
        invalidate()
    }

    @TargetApi(11)
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        return inputConnection!!.configureEditorInfo(outAttrs).createConnection()
    }

    override fun onDraw(canvas: Canvas?) {
        renderer!!.drawFrame(canvas, viewPortContainer)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        return eventMapper.onGenericMotionEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return eventMapper.onKeyDown(keyCode, event)
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return eventMapper.onKeyMultiple(keyCode, repeatCount, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return eventMapper.onKeyUp(keyCode, event)
    }

    /**
     * The two trailing zeros are passed as the last two arguments of onSizeChanged.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        sizeHandler?.onSizeChanged(w, h, oldw, oldh, 0, 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Grabbing focus on touch makes later key and IME events come to this view.
        requestFocus()
        return eventMapper.onTouchEvent(event)
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        return eventMapper.onTrackballEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) requestFocus()
    }

    interface ScreenHandle {
        fun createRenderer(): DisplayCanvas.SessionRenderer?
        fun getLayout(): RelativeLayout?
        val inputConnection: BaseImeConnection?
        val view: ReceiverViewFlexibleScreen?
    }

    companion object {
        // Dependencies handed over to the next view inflated on this thread
        private val s_canvas = ThreadLocal<ViewportInfoView>()
        private val s_eventMapper = ThreadLocal<InputListener>()
        private val inputConnectionFactories = ThreadLocal<Converter<View, BaseImeConnection>>()
        private val s_viewPortContainer = ThreadLocal<RenderParams>()
        private val viewportUpdaters = ThreadLocal<SizeListener>()

        /**
         * The renderer clips against the viewport of the given view's own container.
         */
        fun createRenderer(canvas: DisplayCanvas, receiverView: ReceiverViewFlexibleScreen): DisplayCanvas.SessionRenderer {
            return ClippedRenderer(receiverView)
        }

        // Clips a dirty session region to the viewport and scales it to view coordinates
        class ClippedRenderer internal constructor(view: ReceiverViewFlexibleScreen) : RendererFactory(view) {
            /**
             * Captured once, when the renderer is constructed. Later viewport changes are still
             * seen because viewportInfo is read on every render call.
             */
            private val ownViewPortContainer: RenderParams = view.viewPortContainer
            override fun render(left: Int, top: Int, right: Int, bottom: Int) {
                // Uses the container of the view passed to this renderer.
                val viewportInfo = ownViewPortContainer.viewportInfo
                val vrect = viewportInfo.viewportRect
                val vleft = vrect.left
                val vright = vrect.right
                val vtop = vrect.top
                val vbottom = vrect.bottom
                val invalidated = Rect(left, top, right, bottom)
                val visible = Rect(vleft, vtop, vright, vbottom)
                // intersect shrinks invalidated to the overlap in place. A dirty area fully
                // outside the viewport renders nothing.
                if (!invalidated.intersect(visible)) // no intersection
                    return
                val zoomFactor = viewportInfo.zoomFactor
                // Shifts to viewport-relative coordinates, then scales and rounds each edge. For
                // example, a viewport at (100,50) with zoom 2.0 and a dirty rect (120,60,130,70)
                // gives (20,10,30,20), then (40,20,60,40).
                invalidated.offset(-vleft, -vtop)
                val cleft = (invalidated.left * zoomFactor + 0.5f).toInt()
                val ctop = (invalidated.top * zoomFactor + 0.5f).toInt()
                val cright = (invalidated.right * zoomFactor + 0.5f).toInt()
                val cbottom = (invalidated.bottom * zoomFactor + 0.5f).toInt()
                super.render(cleft, ctop, cright, cbottom)
            }
        }

        /**
         * The thread-locals must be set before inflation, because the view's field initializers
         * read them. The finally block clears them even when inflation throws, so a later
         * inflation on the same thread cannot pick up stale dependencies.
         */
        fun createScreen(layoutInflater: ViewFactory, inputConnectionFactory: Converter<View, BaseImeConnection>, canvas: ViewportInfoView, viewPortContainer: RenderParams, eventMapper: InputListener, sizeHandler: SizeListener?): ScreenHandle {
            inputConnectionFactories.set(inputConnectionFactory)
            s_canvas.set(canvas)
            s_viewPortContainer.set(viewPortContainer)
            s_eventMapper.set(eventMapper)
            viewportUpdaters.set(sizeHandler)
            val layout = try {
                layoutInflater.createView(R.layout.flexible_screen) as RelativeLayout
            } finally {
                inputConnectionFactories.remove()
                s_canvas.remove()
                s_viewPortContainer.remove()
                s_eventMapper.remove()
                viewportUpdaters.remove()
            }
            layout.setBackgroundResource(R.color.session_background)
            DisplayUtils.setLowProfile(layout)
            // The flexible_screen layout must contain a view with id FLEXIBLE_SCREEN of this
            // class, or the cast throws.
            val view = layout.findViewById<View>(R.id.FLEXIBLE_SCREEN) as ReceiverViewFlexibleScreen
            return ScreenHandleImpl(view, layout, canvas)
        }

        /**
         * Bundles the inflated view, its layout and canvas so callers can obtain a renderer and
         * the input connection later.
         */
        private class ScreenHandleImpl(override val view: ReceiverViewFlexibleScreen, private val layout: RelativeLayout, private val canvas: ViewportInfoView) : ScreenHandle {
            override fun getLayout(): RelativeLayout {
                return layout
            }

            override fun createRenderer(): DisplayCanvas.SessionRenderer {
                return ReceiverViewFlexibleScreen.createRenderer(canvas, view)
            }

            override val inputConnection: BaseImeConnection?
                get() = view.inputConnection
        }
    }

    init {
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        // Without this call the view could be marked as not drawing, and onDraw, which hands
        // frames to the renderer, would be skipped.
        setWillNotDraw(false)
    }
}
