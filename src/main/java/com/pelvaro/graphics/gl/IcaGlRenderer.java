/*
 * Renders a remote session's decoded images into a GLSurfaceView that this renderer adds to and
 * removes from the activity on the UI thread. Start and Stop post that view work to the UI thread
 * and block on a shared flag and lock until it is done, moving a NOT_STARTED, STARTED, STOPPED
 * state that the GL callbacks check. onSurfaceCreated builds either a YUV or a MediaCodec underlay
 * image, plus an optional RGBA overlay, each on its own texture units. onDrawFrame fetches images
 * from the H264 support object, draws the underlay, overlay and magnifier, releases the images,
 * and can read the frame back as RGBA.
 */
package com.pelvaro.graphics.gl;

import android.app.Activity;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.two.H264SupportBase;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.GraphView;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.gui.RenderSource;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import geometry.CursorPosition;
import geometry.DimSize;

/**
 * Serves as the GL thread's renderer and gives other threads Start, Stop, InvalidateSessionImage
 * and GetMediaCodecSessionImage.
 */
public class IcaGlRenderer implements GLSurfaceView.Renderer
{
    // GL rendering context, and associated data needed for extracting images from H264 decoder
    private final RenderSource m_canvas;
    /**
     * Images fetched for the frame being drawn, replaced on every onDrawFrame and null when none
     * were fetched.
     */
    private IcaSessionImages m_imagesCurrent;
    /**
     * Last step bits sampled from the canvas word, compared on the next frame to detect a toggle.
     */
    private int m_stepFrames;
    private final H264SupportBase m_h264SupportBase;
    private final boolean m_stretchingProbe;
    /**
     * Frames captured so far, compared each frame with the target taken from the low 25 bits of
     * the canvas word.
     */
    private int m_capturedFrames;
    /**
     * Only one of the YUV and MediaCodec images is created in onSurfaceCreated, chosen by the
     * surface type; the RGBA image exists only when bRenderRgbaSurface is set.
     */
    private GlTwImageYuv m_sessionImageYuv;
    private GlTwImageMc m_sessionImageMc;
    private GlTwImageRgba m_sessionImageRgba;

    // life-cycle state machine implementation
    private enum State
    {
        NOT_STARTED,
        STARTED,
        STOPPED
    }

    /**
     * Volatile because Start and Stop write it on the caller's thread while the GL thread reads it
     * in its callbacks.
     */
    private volatile State m_eState = State.NOT_STARTED;
    /**
     * Set under the lock by the UI-thread work; Stop clears it before posting, and
     * InvalidateSessionImage requests no render until it is true.
     */
    volatile private boolean m_bUiWorkDone;
    private final Object m_oUiThreadWorkDoneEvent = new Object();

    // configuration
    private Config m_config;

    // misc
    private ByteBuffer m_bbScreenCap;
    /**
     * Only tested for being above zero, so the between-draw timer is not stopped before it was
     * ever started.
     */
    private int m_iFrameNum = 0;
    /**
     * Stays at its initial size until onSurfaceChanged, so frames are not drawn before the surface
     * size matches the display.
     */
    private DimSize m_dimSurface = new DimSize();
    private boolean m_bFirstImagesReceived = false;
    /**
     * Shared with the magnifier programs, which read it after onDrawFrame fills it from the canvas
     * cursor.
     */
    private final CursorPosition m_cursorLocation = new CursorPosition();

    private GLSurfaceView m_glsvSession;


    /**
     * Builds a renderer with the stretching probe turned off.
     */
    public IcaGlRenderer(RenderSource canvas, Config config, H264SupportBase h264SupportBase)
    {
        this(canvas, config, h264SupportBase, false);
    }

    /**
     * Reads the canvas word once here to seed the capture counter and the step bits.
     */
    public IcaGlRenderer(RenderSource canvas, Config config, H264SupportBase h264SupportBase, boolean stretchingProbe)
    {
        m_config = config;
        m_canvas = canvas;
        m_h264SupportBase = h264SupportBase;
        m_stretchingProbe = stretchingProbe;
        // Captures happen only while this counter is below the target read each frame, so seeding
        // it from the same bits means no capture until the target moves past it.
        m_capturedFrames = canvas.getAsInt() & 0x1ffffff;
        // Because & binds tighter than |, this keeps bit 0x4000000 and always sets 0x8000000; e.g.
        // a word of 0x4000000 gives 0xC000000.
        m_stepFrames = canvas.getAsInt() & 0x4000000 | 0x8000000;
    }

    /**
     * Reads the whole surface as RGBA into a direct buffer and passes it to the ScreenCapture
     * callback; runs on the GL thread after the frame is drawn.
     */
    private void CaptureScreen()
    {
        if (m_bbScreenCap == null || m_bbScreenCap.capacity() != m_dimSurface.getWidth() * m_dimSurface.getHeight() * 4)
        {
            // Sized from the surface at capture, 4 bytes per RGBA pixel, e.g. 1920x1080
            // gives 8294400 bytes; a surface resize reallocates it to the new size.
            m_bbScreenCap = ByteBuffer.allocateDirect(m_dimSurface.getWidth() * m_dimSurface.getHeight() * 4);
        }
        // Resets the position to zero so each reuse of the buffer starts at its beginning.
        m_bbScreenCap.rewind();
        GLES20.glReadPixels(0, 0, m_dimSurface.getWidth(), m_dimSurface.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, m_bbScreenCap);
        // The callback receives the same buffer on each capture, and the next capture overwrites
        // it unless the surface size changed.
        m_config.callbacks.ScreenCapture(m_bbScreenCap);
    }

    /**
     * Settings filled through setters before Start; the renderer reads the private fields
     * directly.
     */
    public static class Config
    {
        /**
         * Only SOFTWARE_DECODER selects the YUV path; every other value, NONE included, takes the
         * MediaCodec path in onSurfaceCreated and onDrawFrame.
         */
        public enum H264SurfaceType
        {
            NONE,
            SOFTWARE_DECODER,
            MEDIA_CODEC
        }

        /**
         * False by default, which leaves the view rendering only when InvalidateSessionImage asks.
         */
        private boolean bRenderContinuously = false;
        private H264SurfaceType eH264SurfaceType;
        private boolean bRenderRgbaSurface;
        private boolean bCallGlFinish;
        private boolean bMediaCodecRoundedUpResolutionStretched;
        private GraphView statsOpenGl;
        private Activity activity;
        private Callbacks callbacks;
        private OpenGlHook glhook;

        // data output
        private AtomicReference<ViewportInfo.ImmutableDimension> mediaCodecOutputSize;

        public Config()
        {
        }

        public AtomicReference<ViewportInfo.ImmutableDimension> getMediaCodecOutputSize() {
            return mediaCodecOutputSize;
        }

        OpenGlHook getGlhook()
        {
            return glhook;
        }

        GraphView getStatsOpenGl()
        {
            return statsOpenGl;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setCallbacks(Callbacks callbacks) {
            this.callbacks = callbacks;
        }

        public void setGlhook(OpenGlHook glhook)
        {
            this.glhook = glhook;
        }

        public void setMediaCodecOutputSize(AtomicReference<ViewportInfo.ImmutableDimension> mediaCodecOutputSize) {
            this.mediaCodecOutputSize = mediaCodecOutputSize;
        }

        public void setStatsOpenGl(GraphView statsOpenGl) {
            this.statsOpenGl = statsOpenGl;
        }

        public void setbCallGlFinish(boolean bCallGlFinish) {
            this.bCallGlFinish = bCallGlFinish;
        }

        public void setbMediaCodecRoundedUpResolutionStretched(boolean bMediaCodecRoundedUpResolutionStretched) {
            this.bMediaCodecRoundedUpResolutionStretched = bMediaCodecRoundedUpResolutionStretched;
        }

        public void setbRenderContinuously(boolean bRenderContinuously) {
            this.bRenderContinuously = bRenderContinuously;
        }

        public void setbRenderRgbaSurface(boolean bRenderRgbaSurface) {
            this.bRenderRgbaSurface = bRenderRgbaSurface;
        }

        public void seteH264SurfaceType(H264SurfaceType eH264SurfaceType) {
            this.eH264SurfaceType = eH264SurfaceType;
        }

        @Override
        public String toString()
        {
            // Lists only the flag and enum settings, for the debug log in onSurfaceCreated.
            return "\n  bRenderContinuously: " + bRenderContinuously +
                   "\n  eH264SurfaceType: " + eH264SurfaceType +
                   "\n  bRenderRgbaSurface: " + bRenderRgbaSurface +
                   "\n  bCallGlFinish: " + bCallGlFinish +
                   "\n  bMediaCodecRoundedUpResolutionStretched: " + bMediaCodecRoundedUpResolutionStretched;
        }
    }

    /**
     * Both methods are called on the GL thread; SurfaceReady receives the renderer's own DimSize
     * instance each time.
     */
    public interface Callbacks
    {
        void SurfaceReady(DimSize dimSurface);
        void ScreenCapture(ByteBuffer bbScreenCap);
    }

    /**
     * Detaches the GL view from its parent and then signals the thread waiting in Stop.
     */
    private void FinishSessionOnUiThread()
    {
        LogHelper.logInfo(1024L, "IcaGlRenderer.FinishSessionOnUiThread() - top");
        // Requires the view to still be attached, as done in InitializeForSessionOnUiThread.
        ViewGroup vg = (ViewGroup)m_glsvSession.getParent();
        vg.removeView(m_glsvSession);
        // Setting the flag and notifying under the same lock the waiter holds means Stop cannot
        // miss the wake-up.
        synchronized (m_oUiThreadWorkDoneEvent)
        {
            m_bUiWorkDone = true;
            m_oUiThreadWorkDoneEvent.notifyAll();
        }
        LogHelper.logInfo(1024L, "IcaGlRenderer.FinishSessionOnUiThread() - bottom");
    }

    /**
     * Creates the GL view on the UI thread, installs this renderer, sets the render mode and
     * inserts the view into the session container before signalling Start.
     */
    private void InitializeForSessionOnUiThread(final Activity activity)
    {
        LogHelper.logInfo(1024L, "IcaGlRenderer.InitializeForSessionOnUiThread() - top");
        m_glsvSession = new GLSurfaceView(activity);
        m_glsvSession.setEGLContextClientVersion(2);
        // Requests 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil.
        m_glsvSession.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        m_glsvSession.setRenderer(IcaGlRenderer.this);
        if (m_config.bRenderContinuously)
        {
            m_glsvSession.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        else
        {
            m_glsvSession.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        RelativeLayout.LayoutParams pmGlView = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Fills the parent but stays above the anchor view.
        pmGlView.addRule(RelativeLayout.ABOVE, R.id.sessionAnchor);
        m_glsvSession.setLayoutParams(pmGlView);
        // A missing container, or one that is not a ViewGroup, throws before the view is added.
        View v = activity.findViewById(R.id.sessionContainer);
        if (v == null)
        {
            throw new RuntimeException();
        }
        if (!(v instanceof ViewGroup))
        {
            throw new RuntimeException();
        }
        ViewGroup vg = (ViewGroup) v;
        // Inserted at child index 1 of the container.
        vg.addView(m_glsvSession, 1);
        synchronized (m_oUiThreadWorkDoneEvent)
        {
            m_bUiWorkDone = true;
            m_oUiThreadWorkDoneEvent.notifyAll();
        }
        LogHelper.logInfo(1024L, "IcaGlRenderer.InitializeForSessionOnUiThread() - bottom");
    }

    /**
     * Only in software-decoder mode with an RGBA overlay and fetched images: when both layers are
     * shown their sizes must match, otherwise it throws.
     */
    private void SanityCheckImages()
    {
        if (m_config.eH264SurfaceType != Config.H264SurfaceType.SOFTWARE_DECODER)
        {
            return;
        }
        if (!m_config.bRenderRgbaSurface)
        {
            return;
        }
        if (m_imagesCurrent == null)
        {
            return;
        }
        if (m_imagesCurrent.getH264Underlay().isbShowImage() && m_imagesCurrent.getRgbaOverlay().isbShowImage())
        {
            if (!m_imagesCurrent.getH264Underlay().getDimSize().equals(m_imagesCurrent.getRgbaOverlay().getDimSize()))
            {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Valid only in MediaCodec mode; returns null until onSurfaceCreated has built the image.
     */
    public IMediaCodecTarget GetMediaCodecSessionImage()
    {
        if (m_config.eH264SurfaceType != Config.H264SurfaceType.MEDIA_CODEC)
        {
            throw new RuntimeException();
        }
        return m_sessionImageMc;
    }

    /**
     * Does nothing in continuous mode, where the view redraws on its own, and nothing before the
     * UI-thread work has finished.
     */
    public void InvalidateSessionImage()
    {
        if (m_config.bRenderContinuously)
        {
            return;
        }
        if (!m_bUiWorkDone)
        {
            return;
        }
        LogHelper.logDebug(1024L, "IcaGlRenderer.RequestOnDemandRender() - calling requestRender()");
        m_glsvSession.requestRender();
    }

    /**
     * Blocks until the UI thread has added the view; the state becomes STARTED only after that,
     * and onSurfaceCreated throws in any other state.
     */
    public void Start()
    {
        LogHelper.logInfo(1024L, "IcaGlRenderer.Start() - top");
        // A second Start, or a Start after Stop, throws.
        if (m_eState != State.NOT_STARTED)
        {
            throw new RuntimeException();
        }
        m_config.activity.runOnUiThread(() -> InitializeForSessionOnUiThread(m_config.activity));
        LogHelper.logInfo(1024L, "IcaGlRenderer.Start() - waiting for UI thread work to finish");
        synchronized (m_oUiThreadWorkDoneEvent)
        {
            // The loop re-checks the flag after each wake-up; an interrupt is ignored and waiting
            // goes on.
            while (!m_bUiWorkDone)
            {
                try
                {
                    m_oUiThreadWorkDoneEvent.wait();
                }
                catch (InterruptedException e) {}
            }
        }
        m_eState = State.STARTED;
        LogHelper.logInfo(1024L, "IcaGlRenderer.Start() - bottom");
    }

    /**
     * Marks the renderer STOPPED before removing the view, so later GL callbacks return without
     * drawing.
     */
    public void Stop()
    {
        LogHelper.logInfo(1024L, "IcaGlRenderer.Stop() - top");
        if (m_eState != State.STARTED)
        {
            throw new RuntimeException();
        }
        m_eState = State.STOPPED;
        // Cleared before posting so the wait below does not return on the value left true by
        // Start.
        m_bUiWorkDone = false;
        m_config.activity.runOnUiThread(() -> FinishSessionOnUiThread());
        LogHelper.logInfo(1024L, "IcaGlRenderer.Start() - waiting for UI thread work to finish");
        synchronized (m_oUiThreadWorkDoneEvent)
        {
            while (!m_bUiWorkDone)
            {
                try
                {
                    m_oUiThreadWorkDoneEvent.wait();
                }
                catch (InterruptedException e) {}
            }
        }
        LogHelper.logInfo(1024L, "IcaGlRenderer.Stop() - bottom");
    }

    //
    // Renderer implementation
    //
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Requires Start to have finished.
        if (m_eState != State.STARTED)
        {
            throw new RuntimeException();
        }
        LogHelper.logInfo(1024L, "IcaGlRenderer.onSurfaceCreated() - top");
        if (LogHelper.isLevelEnabled(3, 1024L))
        {
            LogHelper.logDebug(1024L, "IcaGlRenderer.onSurfaceCreated() - configuration:");
            LogHelper.logDebug(1024L, m_config.toString());
        }
        OpenGlHook openGl = m_config.getGlhook();
        // Hands out texture units for the images created below, so each sampler gets its own unit.
        OpenGlGlobalState openGlGlobal = new OpenGlGlobalState(openGl);

        // background color is packed as ARGB
        int clearColor = ReceiverConfigManager.getSettings().getOpenGlClearColorArgb();
        // E.g. 0x80FF0000 gives red 1.0, green and blue 0 and alpha 128/255, about 0.502.
        openGl.glClearColor((clearColor >>> 16 & 0xff) / 255.0f, (clearColor >>> 8 & 0xff) / 255.0f,
                (clearColor & 0xff) / 255.0f, (clearColor >>> 24 & 0xff) / 255.0f);
        // Depth testing with LEQUAL and standard alpha blending let draws later in a frame blend
        // over earlier ones.
        openGl.glEnable(GLES20.GL_DEPTH_TEST);
        openGl.glDepthFunc(GLES20.GL_LEQUAL);
        openGl.glDepthMask(true);
        openGl.glEnable(GLES20.GL_BLEND);
        openGl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GraphView.FrameStats frameStats = m_config.statsOpenGl != null ? m_config.statsOpenGl.getStats() : null;
        if (m_config.eH264SurfaceType == Config.H264SurfaceType.SOFTWARE_DECODER)
        {
            LogHelper.logInfo(1024L, "Creating YUV surface");
            // The YUV path takes two units; subtracting GL_TEXTURE0 turns each GL constant into
            // the sampler index the programs take, e.g. GL_TEXTURE0 + 1 gives 1.
            int textureUnitGlConstY = openGlGlobal.AllocateTextureUnit();
            int textureUnitGlConstUV = openGlGlobal.AllocateTextureUnit();
            int textureUnitIndexUV = textureUnitGlConstUV - GLES20.GL_TEXTURE0;
            int textureUnitIndexY = textureUnitGlConstY - GLES20.GL_TEXTURE0;
            m_sessionImageYuv = new GlTwImageYuv(m_config.getStatsOpenGl(),
                    new GlTwTextureY("Y", m_config, textureUnitGlConstY),
                    new GlTwTextureUV("UV", m_config, textureUnitGlConstUV),
                    new GlTwProgramSessionYuv("YuvSession", openGl, openGlGlobal, textureUnitIndexY, textureUnitIndexUV),
                    new GlTwProgramMagYuv("YuvMag", openGl, openGlGlobal, textureUnitIndexY, textureUnitIndexUV, m_cursorLocation));
        }
        else
        {
            LogHelper.logInfo(1024L, "Creating MC surface");
            // The MediaCodec path needs one texture unit.
            int textureUnitGlConstMc = openGlGlobal.AllocateTextureUnit();
            int textureUnitIndexMc = textureUnitGlConstMc - GLES20.GL_TEXTURE0;
            m_sessionImageMc = new GlTwImageMc(
                    frameStats != null ? frameStats.getYuvSurface() : null,
                    new GlTwTextureMc(
                            "MC", m_config, textureUnitGlConstMc),
                    new GlTwProgramSessionMc("McSession", openGl, openGlGlobal, textureUnitIndexMc, m_config.bMediaCodecRoundedUpResolutionStretched, m_config.mediaCodecOutputSize) {
                        // With the probe on, the vertices come straight from the viewport through
                        // placeViewportVertices and the result is always true; otherwise the base
                        // calculation is used.
                        @Override
                        protected boolean CalculateVerticesImpl(ViewportInfo viewportInfo, RectF vWindowSession, RectF vWindowMag) {
                            if (m_stretchingProbe)
                            {
                                placeViewportVertices(viewportInfo, vWindowSession, vWindowMag);
                                return true;
                            }
                            else
                            {
                                return super.CalculateVerticesImpl(viewportInfo, vWindowSession, vWindowMag);
                            }
                        }
                    },
                    new GlTwProgramMagMc("McMag", openGl, openGlGlobal, textureUnitIndexMc, m_cursorLocation),
                    m_stretchingProbe);
        }
        if (m_config.bRenderRgbaSurface)
        {
            LogHelper.logInfo(1024L, "Creating RGBA surface");
            // The RGBA overlay takes a further unit after those of the underlay.
            int textureUnitGlConstRgba = openGlGlobal.AllocateTextureUnit();
            int textureUnitIndexRgba = textureUnitGlConstRgba - GLES20.GL_TEXTURE0;
            m_sessionImageRgba = new GlTwImageRgba(
                m_config.getStatsOpenGl(),
                new GlTwProgramSessionRgba("RgbaSession", openGl, openGlGlobal, textureUnitIndexRgba),
                new GlTwProgramMagRgba("RgbaMag", openGl, openGlGlobal, textureUnitIndexRgba, m_cursorLocation),
                new GlTwTextureRgba("RGBA", m_config, textureUnitGlConstRgba));
        }
        LogHelper.logInfo(1024L, "IcaGlRenderer.onSurfaceCreated() - bottom");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        LogHelper.logInfo(1024L, "IcaGlRenderer.onSurfaceChanged() - top.  " + m_dimSurface.getWidth() + "x" + m_dimSurface.getHeight() + " --> " + width + "x" + height);
        // Size changes arriving after Stop are ignored.
        if (m_eState == State.STOPPED)
        {
            return;
        }
        if (m_eState != State.STARTED)
        {
            throw new RuntimeException();
        }
        m_config.getGlhook().glViewport(0, 0, width, height);
        // Kept so onDrawFrame can compare it with the display size and CaptureScreen can size its
        // buffer.
        m_dimSurface.setSize(width, height);
        LogHelper.logInfo(1024L, "IcaGlRenderer.onSurfaceChanged() - reporting surface size to TW");
        // Passes the shared DimSize instance, so the receiver sees later resizes in the same
        // object.
        m_config.callbacks.SurfaceReady(m_dimSurface);
        LogHelper.logInfo(1024L, "IcaGlRenderer.onSurfaceChanged() - bottom");
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Frames after Stop are skipped; any other state but STARTED throws.
        if (m_eState == State.STOPPED)
        {
            return;
        }
        if (m_eState != State.STARTED)
        {
            throw new RuntimeException();
        }

        // The between-draw timer is started at the end of every frame and stopped here at the
        // start of the next one.
        GraphView.FrameStats frameStats = m_config.getStatsOpenGl() != null ? m_config.getStatsOpenGl().getStats() : null;
        if (frameStats != null)
        {
            if (m_iFrameNum > 0)
            {
                frameStats.getBetweenDraw().stop();
            }
            frameStats.getOnDraw().start();
        }

        // Both buffers are cleared every frame, so nothing from the last frame remains even when
        // no images are drawn.
        m_config.getGlhook().glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // while bit 0x4000000 is set, new images are fetched only after bit 0x8000000 has changed
        int stepBits = m_canvas.getAsInt() & 0xc000000;
        IcaSessionImages imagesNextFrame;
        // E.g. saved 0x8000000 and canvas 0xC000000 gives no fetch; once the canvas changes to
        // 0x4000000 the bit differs, images are fetched once and 0x4000000 is saved, so the next
        // frame skips again.
        if ((stepBits & 0x4000000) != 0 && (stepBits & 0x8000000) == (m_stepFrames & 0x8000000))
        {
            imagesNextFrame = null;
        }
        else
        {
            imagesNextFrame = m_h264SupportBase.GetImages();
        }
        // A skipped fetch stores null, so nothing fetched earlier is passed to the draws below.
        m_imagesCurrent = imagesNextFrame;
        m_stepFrames = stepBits;

        ViewportInfo viewportInfo = m_canvas.getViewport();
        LogHelper.logVerbose(32768L, "GetImages() - visible rect: " + viewportInfo.getViewportRect());
        LogHelper.logVerbose(32768L, "GetImages() - magnifier: " + m_canvas.isSet(0x10000000));

        // The capture target is read fresh every frame, so raising it starts new captures.
        int capturedFramesTarget = m_canvas.getAsInt() & 0x1ffffff;
        // In probe mode, once the capture count reaches the target, the frame ends without
        // drawing; images must not have been fetched here, otherwise it throws.
        if (m_stretchingProbe && m_capturedFrames == capturedFramesTarget)
        {
            if (m_imagesCurrent != null)
            {
                throw new RuntimeException();
            }
            if (frameStats != null)
            {
                frameStats.getOnDraw().stop();
                frameStats.getBetweenDraw().start();
            }
            return;
        }

        if (m_imagesCurrent == null)
        {
            LogHelper.logVerbose(1024L, "onDrawFrame - no new images");
        }

        ViewportInfo.ImmutableDimension dimDisplay = viewportInfo.getDisplayViewSize();
        // Drawing happens only when the surface matches the display, e.g. a 1080x2200 surface
        // against a 1080x2400 display skips the draw.
        boolean bSurfaceSizeSameAsDisplay = (m_dimSurface.getWidth() == dimDisplay.x) && (m_dimSurface.getHeight() == dimDisplay.y);

        boolean bReadyToStart_v1 = (System.nanoTime() > 0);
        bReadyToStart_v1 = bReadyToStart_v1 || m_bFirstImagesReceived;
        bReadyToStart_v1 = bReadyToStart_v1 || ((m_imagesCurrent != null) && m_imagesCurrent.getH264Underlay().isbShowImage());
        m_bFirstImagesReceived = bReadyToStart_v1;

        if (bSurfaceSizeSameAsDisplay && bReadyToStart_v1)
        {
            SanityCheckImages();
            m_bFirstImagesReceived = true;
            // With no fetched images, null is passed to the draw calls.
            IcaSessionImage icaSessionImageH264 = m_imagesCurrent == null ? null : m_imagesCurrent.getH264Underlay();
            IcaSessionImageRgba icaSessionRgbaOverlay = m_imagesCurrent == null ? null : m_imagesCurrent.getRgbaOverlay();
            if (m_config.eH264SurfaceType == Config.H264SurfaceType.SOFTWARE_DECODER)
            {
                // In software-decoder mode the underlay is cast to the YUV image type.
                m_sessionImageYuv.DrawSession((IcaSessionImageYuv) icaSessionImageH264, m_canvas.isSet(0x40000000), viewportInfo);
            }
            else
            {
                // Also tells the MediaCodec image whether this frame will be captured.
                m_sessionImageMc.DrawSession(icaSessionImageH264, m_canvas.isSet(0x40000000), m_capturedFrames < capturedFramesTarget, viewportInfo);
            }
            if (m_config.bRenderRgbaSurface)
            {
                // The overlay's visibility comes from the sign bit of the canvas word.
                m_sessionImageRgba.DrawSession(icaSessionRgbaOverlay, m_canvas.isSet(Integer.MIN_VALUE), viewportInfo);
            }
            if (m_canvas.isSet(0x10000000))
            {
                // The cursor position is filled before any DrawMag so the magnifier programs that
                // share this object read the current position.
                m_canvas.getCursor().fillCursorPosition(m_cursorLocation);
                LogHelper.logVerbose(32768L, "GetImages() - magnifier: " + m_cursorLocation.toString());
                // The underlay magnifier uses the same layer bit that was passed to its
                // DrawSession.
                if (m_canvas.isSet(0x40000000))
                {
                    if (m_config.eH264SurfaceType == Config.H264SurfaceType.SOFTWARE_DECODER)
                    {
                        m_sessionImageYuv.DrawMag((IcaSessionImageYuv) icaSessionImageH264, viewportInfo);
                    }
                    else
                    {
                        m_sessionImageMc.DrawMag(icaSessionImageH264, viewportInfo);
                    }
                }
                if (m_config.bRenderRgbaSurface && m_canvas.isSet(Integer.MIN_VALUE))
                {
                    m_sessionImageRgba.DrawMag(icaSessionRgbaOverlay, viewportInfo);
                }
            }

            // Releases only what GetImages returned for this frame, after all draws have used it.
            if (m_imagesCurrent != null)
            {
                // clean up
                m_h264SupportBase.ReleaseImages();
            }

            m_iFrameNum++;
            // Optionally blocks until GL has finished the frame's commands.
            if (m_config.bCallGlFinish)
            {
                m_config.getGlhook().glFinish();
            }
            // Captured after drawing so the readback holds this frame; one capture per frame, e.g.
            // counter 3 and target 5 gives captures on the next two drawn frames.
            if (m_capturedFrames < capturedFramesTarget)
            {
                CaptureScreen();
                m_capturedFrames++;
            }
            if (frameStats != null)
            {
                frameStats.getOnDraw().stop();
                frameStats.getBetweenDraw().start();
            }
            return;
        }
        // Fallback when the surface size or readiness check fails: nothing is drawn.
        if (m_imagesCurrent == null)
        {
            LogHelper.logVerbose(1024L, "onDrawFrame - geometry inconsistent or first image not received yet.  Not drawing images");
        }

        // Images fetched on a frame that is not drawn are still released.
        if (m_imagesCurrent != null)
        {
            // clean up
            m_h264SupportBase.ReleaseImages();
        }

        // Still counted, so the between-draw timer keeps pairing with this frame.
        m_iFrameNum++;
        if (frameStats != null)
        {
            frameStats.getOnDraw().stop();
            frameStats.getBetweenDraw().start();
        }
    }
}
