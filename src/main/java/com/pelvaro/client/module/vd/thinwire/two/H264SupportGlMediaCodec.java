/*
 * Feeds H.264 thin-wire frames to a MediaCodec decoder (ThreadMcDecoder) whose output Surface
 * wraps the GL renderer's texture, and optionally keeps an RGBA overlay of conventional bitmaps
 * drawn over that video. One lock and condition guard a five-state buffer protocol that hands the
 * shared image set back and forth. The composing calls (RenderH264Frame,
 * ReceivedFirstOverlayBitmap, Eof) claim and publish it, and the rendering calls (GetImages,
 * ReleaseImages) claim and return it. initDecoder must run first to leave NOT_INITIALIZED. Start
 * attaches the session renderer to the canvas and Stop detaches it.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Message;
import android.view.Surface;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectFrameBufferTexture;
import com.pelvaro.client.module.vd.thinwire.two.mediacodec.H264Nalu;
import com.pelvaro.client.module.vd.thinwire.two.mediacodec.ThreadMcDecoder;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.gl.IMediaCodecTarget;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.DisplayCanvas;
import com.pelvaro.hdx.client.util.Converter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.logging2.Logger2;

public class H264SupportGlMediaCodec extends H264SupportBase {

    /**
     * Composing moves READY_COMPOSING -> COMPOSING -> READY_RENDERING, and rendering moves
     * READY_RENDERING (or an idle READY_COMPOSING) -> RENDERING -> READY_COMPOSING.
     * NOT_INITIALIZED holds until initDecoder succeeds.
     */
    private enum BufferState {
        READY_COMPOSING,
        COMPOSING,
        RENDERING,
        READY_RENDERING,
        NOT_INITIALIZED
    }

    private static final String TAG = "H264SupportGlMediaCodec";

    /**
     * Created in initDecoder, so it is null before that call and is stopped and released by
     * m_renderer.stop().
     */
    private ThreadMcDecoder m_mcDecoder = null;

    private final Lock m_oBufferStateLock = new ReentrantLock();
    private final Condition m_oBufferStateLockCondition;
    /**
     * Written only while m_oBufferStateLock is held. The volatile lets the error messages and logs
     * read it, and every decision is made under the lock.
     */
    private volatile BufferState m_BufferState = BufferState.NOT_INITIALIZED;
    /**
     * Shared holder of the decoder output size, passed unchanged to ThreadMcDecoder in
     * initDecoder.
     */
    private final AtomicReference<ViewportInfo.ImmutableDimension> m_outputSize;
    /**
     * Set by Start from the canvas; Stop runs it only if Start has run.
     */
    private Runnable m_detachRenderer;


    /**
     * Callbacks the canvas uses to drive GL rendering. Stopping shuts the GL renderer down before
     * the decoder stops and releases its MediaCodec resources.
     */
    private final DisplayCanvas.SessionRenderer m_renderer = new DisplayCanvas.SessionRenderer() {
        @Override
        public void render() {
            m_glRenderer.InvalidateSessionImage();
        }

        @Override
        public void start() {
            LogHelper.logInfo(1L, "H264SupportGlMediaCodec.Start - Starting GL Renderer");
            m_glRenderer.Start();
            LogHelper.logInfo(1L, "H264SupportGlMediaCodec.Start - bottom");
        }

        @Override
        public void stop() {
            LogHelper.logInfo(1L, "H264SupportGlMediaCodec.Stop - top");
            LogHelper.logInfo(1L, "H264SupportGlMediaCodec.Stop- stopping GL renderer");
            m_glRenderer.Stop();
            LogHelper.logInfo(1L, "H264SupportGlMediaCodec.Stop -stopping MediaCodec decoder");
            m_mcDecoder.stopDecoding();
            m_mcDecoder.releaseMediaCodecResources();
            LogHelper.logInfo(1L, "H264SupportGlMediaCodec.Stop - bottom");
        }

        @Override
        public void render(int x, int y, int width, int height) {
            // Delegate to the no-args version.
            render();
        }
    };

    private final DisplayCanvas m_canvas;
    private final IcaGlRenderer m_glRenderer;
    /**
     * Allocated only when there is an RGBA overlay, sized to one int per overlay pixel, for
     * example 1024 x 768 = 786432 ints. Java zero-fills it, so copying from it writes zero pixels
     * over the blanked area.
     */
    private final int[] m_aiBlank;
    protected final IcaSessionImages m_images;

    H264SupportGlMediaCodec(
        H264SupportConfig config,
        boolean bHasGlTwOverlay,
        AtomicReference<ViewportInfo.ImmutableDimension> outputSize,
        Converter<H264SupportBase,IcaGlRenderer> rendererFactory) {
        super(config,bHasGlTwOverlay);
        m_canvas = config.rendererType;
        m_outputSize = outputSize;
        // The factory receives this object so the renderer it builds can call back into it, for
        // example to fetch images through GetImages.
        m_glRenderer = rendererFactory.apply(this);
        m_oBufferStateLockCondition = m_oBufferStateLock.newCondition();

        if (m_bRgbaOverlay)
            m_aiBlank = new int[this.config.h264Config.getDimSize().getWidth() * this.config.h264Config.getDimSize().getHeight()];
        else
            m_aiBlank = null;

        m_images = createIcaSessionImages(m_bRgbaOverlay, this.config);
    }

    /**
     * MediaCodec needs API level 16, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void DecodeWithMediaCodec(byte[] h264Image,int nSize)
    {
        // The buffer and its valid length travel together, and only the first nSize bytes count.
        H264Nalu h264Nalu = new H264Nalu(h264Image,nSize);

        // Message.obtain takes a pooled Message. The request is queued to the decoder thread and
        // this method returns without waiting; Eof later blocks in waitforH264Frame until decoding
        // is done.
        Message message = Message.obtain();
        message.obj = h264Nalu;
        m_mcDecoder.requestNaluDecoding(message);
    }

    /**
     * Under text tracking the whole frame's screen update is just what the thin wire dirtied,
     * including rectangles blanked by DeleteTrackedBitmap. Unlike EofNonTextTracking, the dirty
     * region is passed without clone().
     */
    private void EofTextTracking()
    {
        // Just draw image and say screenUpdate was what we dirtied last time we got data from TW.
        m_images.getRgbaOverlay().setRgnScreenUpdate(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw());
    }

    /**
     * changes buffer's state from <param>whichState</param> to <param>toState</param>
     */
    private void changeState(final BufferState whichState, final BufferState toState)
    {
        // All three checks and the write happen under the lock, so two threads cannot both win the
        // same transition.
        m_oBufferStateLock.lock();
        try
        {
            // Being already in the target state counts as a protocol error, just like being in any
            // state other than whichState.
            if (m_BufferState == toState)
            {
                throw new IllegalStateException("Buffer state change request [" + whichState.name() + "] -> [" + toState.name() + "] when current state is " + m_BufferState.name());
            }
            else if (m_BufferState == whichState)
            {
                LogHelper.logDebug(16384L, "Buffer state changed [" + whichState.name() + "] -> [" + toState.name() + "]" + "  " + Thread.currentThread().getId());
                m_BufferState = toState;

                //notify
                m_oBufferStateLockCondition.signal();
            }
            else
            {
                throw new IllegalStateException("Buffer state change request [" + whichState.name() + "] -> [" + toState.name() + "] when current state is " + m_BufferState.name());
            }
        }
        finally
        {
            m_oBufferStateLock.unlock();
        }
    }

    /**
     * sets buffer's state to <param>toState</param> if current state is equal to <param>whichState</param>
     * @return false if expectations for current state were failed
     */
    private boolean compareAndSetState(final BufferState whichState, final BufferState toState)
    {
        m_oBufferStateLock.lock();
        try
        {
            if (m_BufferState == whichState)
            {
                LogHelper.logDebug(16384L, "Buffer's state " + whichState.name() + " " + Thread.currentThread().getId());
                LogHelper.logDebug(16384L, "Buffer state changed [" + m_BufferState.name() + "] -> [" + toState.name() + "]" + "  " + Thread.currentThread().getId());
                m_BufferState = toState;
                return true;
            }
            else
            {
                LogHelper.logDebug(16384L, "Unexpected buffer's state " + whichState.name() + " " + Thread.currentThread().getId());
                return false;
            }
        }
        finally
        {
            m_oBufferStateLock.unlock();
        }
    }

    /**
     * if current state is other than <param>conditionalState</param>, waits for <param>whichState</param> state and changes to <param>toStateAfterWait</param>
     * @return true if <param>conditionalState</param> was expectation before waiting, false if after
     */
    private boolean conditionalWaitForStateAndChange(final BufferState conditionalState, final BufferState whichState, final BufferState toStateAfterWait)
    {
        m_oBufferStateLock.lock();
        try
        {
            if (m_BufferState == conditionalState)
            {
                LogHelper.logDebug(16384L, "Buffer's state " + conditionalState.name() + " " + Thread.currentThread().getId());
                return true;
            }
            else
            {
                LogHelper.logDebug(16384L, "Unexpected buffer's state " + conditionalState.name() + " " + Thread.currentThread().getId());
                waitForStateAndChange(whichState, toStateAfterWait);
                return false;
            }
        }
        finally
        {
            m_oBufferStateLock.unlock();
        }
    }

    /**
     * The H.264 underlay image always exists. With an overlay, its pixel buffer is the int buffer
     * of a DirectFrameBufferTexture with a stride equal to the frame width, and that framebuffer
     * is installed in the graphics context so overlay writes go straight into the texture.
     */
    private static IcaSessionImages createIcaSessionImages(boolean bHasGlTwOverlay, H264SupportConfig config)
    {
        LogHelper.logDebug(16384L, "H264SupportGlMediaCodec.CreateIcaSessionImages - top.");
        IcaSessionImages images = new IcaSessionImages();
        images.setH264Underlay(new IcaSessionImage(config.h264Config.getDimSize()));

        if (bHasGlTwOverlay)
        {
            LogHelper.logDebug(16384L, "H264SupportGlMediaCodec.CreateIcaSessionImages - Creating image for RGBA overlay.");
            images.setRgbaOverlay(new IcaSessionImageRgba(config.h264Config.getDimSize(),config.regionFactory));
            images.getRgbaOverlay().setFramebuffer(new DirectFrameBufferTexture(config.h264Config.getDimSize().getWidth(), config.h264Config.getDimSize().getHeight(), config.graphicsContext));
            images.getRgbaOverlay().setIbImage(images.getRgbaOverlay().getFramebuffer().getIntBufferPixels());
            images.getRgbaOverlay().setiStrideInPixels(config.h264Config.getDimSize().getWidth());
            images.getRgbaOverlay().setbShowImage(true);
            config.graphicsContext.SetFrameBuffer(images.getRgbaOverlay().getFramebuffer());
        }
        return images;
    }

    /**
     * waits for <param>whichState</param> state and changes to <param>toStateAfterWait</param>
     */
    private void waitForStateAndChange(final BufferState whichState, final BufferState toStateAfterWait)
    {
        m_oBufferStateLock.lock();
        try
        {
            if (m_BufferState == whichState)
            {
                LogHelper.logDebug(16384L, "No need to wait for " + whichState.name() + " " + Thread.currentThread().getId());
                return;
            }

            while (m_BufferState != whichState)
            {
                LogHelper.logDebug(16384L, "Waiting state change [" + whichState.name() + "] <- [" + m_BufferState.name() + "] " + Thread.currentThread().getId());

                // A one-second timeout only logs a warning; the loop keeps waiting until the state
                // matches.
                if (!m_oBufferStateLockCondition.await(1, TimeUnit.SECONDS))
                {
                    Logger2.logWarning(TAG, "Waiting time detectably elapsed before return from the method");
                }
            }
        }
        catch (InterruptedException e)
        {
            Logger2.logWarning(TAG, Logger2.stackTraceToString(e));
        }
        finally
        {
            changeState(whichState, toStateAfterWait);
            m_oBufferStateLock.unlock();
        }
    }

    @Override
    protected void DeleteTrackedBitmap(Rect rectTracked)
    {
        // Blanking needs m_aiBlank and the overlay, which exist only with m_bRgbaOverlay.
        if (!m_bRgbaOverlay || !config.h264Config.textTracking)
        {
            throw new RuntimeException("H264SupportGlMediaCodec.DeleteTrackedBitmap - Text Tracking not enabled");
        }

        // blank out the tracked rectangle
        copyRgbaRect(
            m_aiBlank, //source
            m_images.getRgbaOverlay().getIbImage(), //destination
            rectTracked);

        // Marks the blanked rectangle as dirty so that EofTextTracking includes it in the screen
        // update and it gets repainted.
        m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().Add(rectTracked);
    }

    @Override
    protected void Eof()
    {
        LogHelper.logDebug(16384L, "H264SupportGlMediaCodec.Eof - top");

        // An end of frame needs at least one H.264 or overlay image in the frame, because
        // composing (the COMPOSING state) starts only in RenderH264Frame or
        // ReceivedFirstOverlayBitmap.
        if (!m_bReceivedH264ImageThisFrame && !m_bReceivedOverlayImageThisFrame)
        {
            throw new RuntimeException("H264SupportGlMediaCodec.Eof - Eof should not be called for empty TW frames");
        }

        if(m_bRgbaOverlay)
        {
            if (config.h264Config.textTracking)
            {
                EofTextTracking();
            }
            else
            {
                EofNonTextTracking();
            }
        }

        // The decode request was only queued, so Eof waits here until the decoder has finished the
        // frame. Only then may the renderer take the images.
        if (m_bReceivedH264ImageThisFrame)
        {
            try
            {
                //in case last frame was submitted to decode and not yet handed over complete yet
                m_mcDecoder.waitforH264Frame();
            }
            catch (InterruptedException e)
            {
                Logger2.logWarning(TAG, Logger2.stackTraceToString(e));
                // Restores the interrupt flag before turning the interruption into an unchecked
                // failure, so callers up the stack can still see it.
                Thread.currentThread().interrupt();
                throw new RuntimeException("H264SupportGlMediaCodec.Eof - interrupted while waiting for H264 frame", e);
            }
        }

        // Publishes the composed frame. It throws unless this frame's composing began, and
        // invalidating the GL image makes the renderer come for it through GetImages.
        changeState(BufferState.COMPOSING, BufferState.READY_RENDERING);
        m_glRenderer.InvalidateSessionImage();
        super.Eof();
    }

    /**
     * Chooses the overlay screen-update and occupied regions from this frame's type (twFrameType)
     * and the inherited frameType, which GetFrameType logs as the previous frame's type.
     * rgnOccupied tracks where overlay pixels are still showing over the video.
     */
    protected void EofNonTextTracking() {
        TwTwoDriver.FrameType twFrameType = GetFrameType();

        if (LogHelper.isLevelEnabled(3, 16384L))
        {
            LogHelper.logDebug(16384L, "Regions before: ");
            traceRgbaRegions(m_images.getRgbaOverlay());
        }

        switch (twFrameType)
        {
            case CONVENTIONAL:

                switch (frameType)
                {
                    case CONVENTIONAL:
                    case H_264_PLUS_CONVENTIONAL:

                        // Two conventional-bearing frames in a row: the overlay keeps its old
                        // pixels, so the occupied area grows by the new dirty rectangles.
                        m_images.getRgbaOverlay().getRgnOccupied().Add(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().GetRectList());
                        LogHelper.logDebug(16384L, "rgnOccupied += rgnDirtyRegionFromTw");

                        m_images.getRgbaOverlay().setRgnScreenUpdate(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone());
                        LogHelper.logDebug(16384L, "rgnScreenUpdate = rgnDirtyRegionFromTw.clone");
                        break;

                    case H264:
                    case NONE:
                        // Coming from a pure H.264 or empty frame, nothing older is on the
                        // overlay, so occupied and update are just what was drawn now.
                        m_images.getRgbaOverlay().setRgnOccupied(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone());
                        LogHelper.logDebug(16384L, "rgnOccupied = rgnDirtyRegionFromTw.clone()");

                        m_images.getRgbaOverlay().setRgnScreenUpdate(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone());
                        LogHelper.logDebug(16384L, "rgnScreenUpdate = rgnDirtyRegionFromTw.clone()");

                        break;

                    default:
                        throw new RuntimeException("H264SupportGlMediaCodec.EofNonTextTracking - unrecognized TW frame type " + frameType);
                }
                break;

            case H_264_PLUS_CONVENTIONAL:

                switch (frameType)
                {
                    case CONVENTIONAL:
                    case H_264_PLUS_CONVENTIONAL:

                        // ReceivedFirstOverlayBitmap has already blanked the old occupied area, so
                        // it must be repainted too. For example, occupied {A} and dirty {B} give
                        // update {A, B} and occupied {B}.
                        m_images.getRgbaOverlay().setRgnScreenUpdate(m_images.getRgbaOverlay().getRgnOccupied().clone());
                        m_images.getRgbaOverlay().getRgnScreenUpdate().Add(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().GetRectList());
                        LogHelper.logDebug(16384L, "rgnScreenUpdate = rgnOccupied.clone() + rgnDirtyRegionFromTw");

                        m_images.getRgbaOverlay().setRgnOccupied(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone());
                        LogHelper.logDebug(16384L, "rgnOccupied = rgnDirtyRegionFromTw.clone()");
                        break;

                    case H264:
                    case NONE:
                        m_images.getRgbaOverlay().setRgnScreenUpdate(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone());
                        LogHelper.logDebug(16384L, "rgnScreenUpdate = rgnDirtyRegionFromTw.clone()");

                        m_images.getRgbaOverlay().setRgnOccupied(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone());
                        LogHelper.logDebug(16384L, "rgnOccupied = rgnDirtyRegionFromTw.clone()");
                        break;

                    default:
                        throw new RuntimeException("H264SupportGlMediaCodec.EofNonTextTracking - unrecognized TW frame type " + frameType);
                }
                break;

            case H264:

                switch (frameType)
                {
                    case CONVENTIONAL:
                    case H_264_PLUS_CONVENTIONAL:

                        if (LogHelper.isLevelEnabled(4, 16384L))
                        {
                            LogHelper.logInfo(16384L, "Received H264 frame preceeded by Convention/H264PlusConventional - clearing occupied region: ");
                            traceRegion("  rgnOccupied: ", m_images.getRgbaOverlay().getRgnOccupied());
                        }

                        // blank out the occupied region
                        copyRgbaRects(
                            m_aiBlank, // source
                            m_images.getRgbaOverlay().getIbImage(), // destination
                            m_images.getRgbaOverlay().getRgnOccupied());

                        m_images.getRgbaOverlay().setRgnScreenUpdate(m_images.getRgbaOverlay().getRgnOccupied().clone());
                        LogHelper.logDebug(16384L, "rgnScreenUpdate = rgnOccupied.clone()");

                        m_images.getRgbaOverlay().setRgnOccupied(config.regionFactory.CreateRegionForGlTwOverlays(config.h264Config.getDimSize()));
                        LogHelper.logDebug(16384L, "rgnOccupied = new");
                        break;

                    case H264:
                    case NONE:
                        // RenderH264Frame cleared the dirty region, so this update is empty, as
                        // the log notes.
                        m_images.getRgbaOverlay().setRgnScreenUpdate(m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone());
                        LogHelper.logDebug(16384L, "rgnScreenUpdate = rgnDirtyRegionFromTw.clone() (empty)");
                        break;
                    default:
                        throw new RuntimeException("H264SupportGlMediaCodec.EofNonTextTracking - unrecognized TW frame type " + frameType);
                }
                break;

            default:
                throw new RuntimeException("H264SupportGlMediaCodec.EofNonTextTracking - unrecognized TW frame type " + twFrameType);
        }

        if (LogHelper.isLevelEnabled(3, 16384L))
        {
            LogHelper.logDebug(16384L, "Regions after: ");
            traceRgbaRegions(m_images.getRgbaOverlay());
        }
    }

    protected TwTwoDriver.FrameType GetFrameType()
    {
        TwTwoDriver.FrameType twFrameType = currentFrameType();

        if (LogHelper.isLevelEnabled(4, 16384L))
        {
            LogHelper.logInfo(16384L, "EOF - current frame type " + twFrameType);
        }

        if (LogHelper.isLevelEnabled(3, 16384L))
        {
            LogHelper.logDebug(16384L, "EOF - previous frame type " + frameType);
        }

        return twFrameType;
    }

    @Override
    public IcaSessionImages GetImages()
    {
        // If no frame is being composed, the renderer takes the buffer at once and redraws the
        // images as they are. Otherwise it blocks until Eof publishes READY_RENDERING. The same
        // m_images object is returned in both cases.
        if (compareAndSetState(BufferState.READY_COMPOSING, BufferState.RENDERING))
        {
            return m_images;
        }
        else
        {
            //wait for READY_RENDERING, and change state to RENDERING
            waitForStateAndChange(BufferState.READY_RENDERING, BufferState.RENDERING);
            return m_images;
        }
    }

    @Override
    protected Region GetTwBitmapsDirtyRegion()
    {
        // The overlay dirty region has meaning only after an overlay bitmap has arrived in the
        // current frame.
        if (!m_bReceivedOverlayImageThisFrame)
        {
            throw new RuntimeException("H264SupportGlMediaCodec.GetTwBitmapsDirtyRegion - No TW bitmap received for this TW frame");
        }

        return m_images.getRgbaOverlay().getRgnDirtyRegionFromTw();
    }

    @Override
    protected void ReceivedFirstOverlayBitmap()
    {
        super.ReceivedFirstOverlayBitmap();

        // If RenderH264Frame already moved this frame to COMPOSING, no wait is needed. Otherwise
        // this waits for the renderer to release the buffer and then claims it. The returned flag
        // is not used.
        conditionalWaitForStateAndChange(BufferState.COMPOSING, BufferState.READY_COMPOSING, BufferState.COMPOSING);

        // In an overlay-only frame the dirty region starts empty here. In a hybrid frame
        // RenderH264Frame has already cleared it.
        if (!m_bReceivedH264ImageThisFrame)
        {
            m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clear();
        }

        // In a hybrid frame without text tracking, old overlay pixels would hide the new video, so
        // the previous occupied area is blanked first. EofNonTextTracking then adds it to the
        // screen update.
        if (!config.h264Config.textTracking && m_bReceivedH264ImageThisFrame)
        {
            if (LogHelper.isLevelEnabled(4, 16384L))
            {
                LogHelper.logInfo(16384L, "Received first overlay bitmap in hybrid frame - clearing occupied region: ");
                traceRegion("  rgnOccupied: ", m_images.getRgbaOverlay().getRgnOccupied());
            }

            // blank out the occupied region
            copyRgbaRects(
                m_aiBlank, // source
                m_images.getRgbaOverlay().getIbImage(), // destination
                m_images.getRgbaOverlay().getRgnOccupied());
        }
    }

    @Override
    public void ReleaseImages()
    {
        // Must follow a GetImages call on the same cycle, or it throws. The signal wakes a
        // composer waiting for READY_COMPOSING.
        changeState(BufferState.RENDERING, BufferState.READY_COMPOSING);
    }

    @Override
    protected void RenderH264Frame(byte[] h264Image, int nSize, int nScreenWidth, int nScreenHeight, Region h264AreaRect) {
        super.RenderH264Frame(h264Image, nSize, nScreenWidth, nScreenHeight, h264AreaRect);

        // Blocks while the renderer holds the images. A second call before Eof would find
        // COMPOSING and keep waiting, because only Eof leaves that state.
        waitForStateAndChange(BufferState.READY_COMPOSING, BufferState.COMPOSING);

        if (m_bRgbaOverlay)
        {
            // Overlay dirty tracking restarts with the H.264 frame, so only bitmaps received after
            // it count for this frame.
            m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clear();
        }

        DecodeWithMediaCodec(h264Image,nSize);
    }

    @Override
    protected void Start()
    {
        // The returned Runnable is the only handle for undoing the attachment and is kept for
        // Stop.
        m_detachRenderer = m_canvas.attachRenderer(m_renderer);
    }

    @Override
    protected void Stop()
    {
        if (null != m_detachRenderer)
            m_detachRenderer.run();
    }

    void initDecoder() {
        // The decoder renders into the GL renderer's own texture. The SurfaceTexture wraps that
        // texture ID, and the Surface built on it becomes the MediaCodec output.
        IMediaCodecTarget mediaCodecSessionImage = m_glRenderer.GetMediaCodecSessionImage();
        SurfaceTexture surface = new SurfaceTexture(mediaCodecSessionImage.GetMediaCodecTargetTextureId());
        mediaCodecSessionImage.SetMediaCodecTarget(surface);
        mediaCodecSessionImage.SetCallback(config.mediaCodecCallback);

        Surface s = new Surface(surface);

        try {

            m_mcDecoder = new ThreadMcDecoder(
                    config.h264Config.mediaCodecName,
                    config.h264Config.getDimSize().getWidth(),
                    config.h264Config.getDimSize().getHeight(),
                    s,
                    m_outputSize);

            // Moves to READY_COMPOSING only after the decoder is built, so composing and rendering
            // calls keep waiting until then. A second initDecoder call throws here because the
            // state is no longer NOT_INITIALIZED.
            changeState(BufferState.NOT_INITIALIZED, BufferState.READY_COMPOSING);

        } catch (final RuntimeException ex) {
            LogHelper.logError(16384L, "Error creating MediaCodec decoder; RuntimeException=" + ex);
            throw ex;
        } catch (final Exception ex) {
            LogHelper.logError(16384L, "Error creating MediaCodec decoder: Undeclared Exception=" + ex);
            throw new RuntimeException(ex);
        }
    }
}
