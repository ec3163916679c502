/*
 * Probes a named decoder by feeding it a short bundled test video and fills one MediaCodecBehavior
 * with what it sees: whether output is held back (buffering) and, in stretch mode, whether the
 * frame is rounded up and stretched (roundingUp). Without stretch probing, Probe decodes the
 * one-frame clip directly on the calling thread with buffer output. With stretch probing, Probe
 * starts a test renderer and waits on a lock. The renderer's SurfaceReady callback runs
 * DecodeTestFrame into a SurfaceTexture. The frame listener and render callbacks then lead to
 * ScreenCapture, which reads the pixels, sets the result and wakes Probe.
 */
package com.pelvaro.graphics;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.two.H264SupportBase;
import com.pelvaro.graphics.gl.IMediaCodecTarget;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.graphics.gl.OpenGlNoDbg;
import com.pelvaro.hdx.client.gui.RenderSource;
import com.pelvaro.hdx.client.util.FlagSet;

import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

// ****************************************************************
// MediaCodecBehaviorProbe
//
//   Feeds a short h264 test video to a MediaCodec decoder and records
//   whether the decoder holds back its output (buffering) and, when
//   probing for stretching, whether the decoded image is stretched.
// ****************************************************************


public class MediaCodecBehaviorProbe implements IcaGlRenderer.Callbacks,
                                                IMediaCodecTarget.Callback,
                                                SurfaceTexture.OnFrameAvailableListener
{

    private static final String TAG = "MediaCodecBehaviorProbe";

    // IO parameters
    private final Activity mf_activity;
    /**
     * Results object returned by every exit from Probe; fields not measured keep the NOT_SET set
     * in the constructor.
     */
    private final MediaCodecHelpers.MediaCodecBehavior mf_results;
    private final String mf_strDecoderName;
    private final boolean mf_bProbeForStretching;

    /**
     * Each byte size below must equal its resource's length exactly, or ReadTestVideoFromResources
     * fails and Probe returns unmeasured results.
     */
    private static final int TESTVIDEORESID_1FRAME = R.raw.test_video_1frame;
    private static final int TESTVIDEORESID_2FRAMES = R.raw.test_video_2frames;
    private static final int TESTVIDEOSIZE_1FRAME = 1508;
    private static final int TESTVIDEOSIZE_2FRAMES = 3624;
    private static final int TESTVIDEOWIDTH = 800;
    private static final int TESTVIDEOHEIGHT = 600;
    private static final int TESTVIDEOGREENSTRIPWIDTH = 8;
    /**
     * Used for both input and output dequeues: 4,000,000 microseconds, i.e. four seconds.
     */
    private static final int TESTVIDEODECODETIMEOUT_MICROSECONDS = 4000000;

    // Members for stretching renderer
    private final Object m_oTestCompleteLock = new Object();
    /**
     * Guarded by m_oTestCompleteLock; set together with notify() on every path that ends a stretch
     * probe, which is what releases the wait loop in Probe.
     */
    private boolean m_bTestComplete;
    private IMediaCodecTarget m_mctarget;
    // The decoder and the surface it decodes into, released when Probe ends
    private MediaCodec m_mediaCodec;
    private SurfaceTexture m_surfaceTexture;
    private Surface m_surface;

    /**
     * Written from the frame listener and renderer callbacks and read by RenderSource and
     * ScreenCapture, hence volatile.
     */
    private volatile boolean mv_bStretchProbeTextureReady;
    private volatile boolean mv_bTextureRendered;

    private geometry.DimSize m_dimGlSurfaceSize;
    private IcaGlRenderer m_icaGlRendererForTest;
    /**
     * Shared with the renderer through its config; updated when the decoder reports its output
     * format, so the renderer sees the decoder's real output size.
     */
    private final AtomicReference<ViewportInfo.ImmutableDimension> m_outputSize = new AtomicReference<ViewportInfo.ImmutableDimension>();

    private byte[] m_abTestVideo;


    public MediaCodecBehaviorProbe(Activity f_activity, String f_strDecoderName, boolean f_bProbeForStretching)
    {
        mf_activity = f_activity;
        mf_strDecoderName = f_strDecoderName;
        mf_bProbeForStretching = f_bProbeForStretching;
        mf_results = new MediaCodecHelpers.MediaCodecBehavior();

        // Starting at NOT_SET means any early return reports "not measured" rather than a guessed
        // answer.
        mf_results.buffering = MediaCodecPrefs.TriStatePref.NOT_SET;
        mf_results.roundingUp = MediaCodecPrefs.TriStatePref.NOT_SET;
    }


    /**
     * Creates, configures and starts the decoder, queues the whole test video as one input buffer
     * and classifies the first dequeue results. In stretch mode every exit that ends the probe
     * must set m_bTestComplete under the lock, or Probe waits forever; the successful path leaves
     * that to ScreenCapture or the format-change case.
     */
    private void DecodeTestFrame()
    {
        MediaCodec mediaCodec;
        try
        {
            mediaCodec = m_mediaCodec = MediaCodec.createByCodecName(mf_strDecoderName);
        }
        catch (RuntimeException e)
        {
            // Wakes Probe before rethrowing, so a stretch probe does not stay blocked while the
            // exception propagates.
            Logger2.error(TAG, "Failed to create MediaCodec decoder for " + mf_strDecoderName + "; RuntimeException=" + e);
            if (mf_bProbeForStretching)
            {
                synchronized (m_oTestCompleteLock)
                {
                    m_bTestComplete = true;
                    m_oTestCompleteLock.notify();
                }
            }
            throw e;
        }
        catch (Exception e)
        {
            // Any other exception is logged and treated as "not measured": both results are reset
            // to NOT_SET and decoding is skipped.
            Logger2.error(TAG, "Failed to create MediaCodec decoder for " + mf_strDecoderName + "; Undeclared Exception=" + e);
            mf_results.roundingUp = MediaCodecPrefs.TriStatePref.NOT_SET;
            mf_results.buffering = MediaCodecPrefs.TriStatePref.NOT_SET;
            if (mf_bProbeForStretching)
            {
                synchronized (m_oTestCompleteLock)
                {
                    m_bTestComplete = true;
                    m_oTestCompleteLock.notify();
                }
            }
            return;
        }

        // The format is fixed at the test clip's 800x600, whatever the decoder later reports as
        // its output size.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", TESTVIDEOWIDTH, TESTVIDEOHEIGHT);

        // configure the decoder
        Surface surface = null;
        // In stretch mode the decoder renders into a Surface wrapping a SurfaceTexture bound to
        // the renderer's texture; otherwise surface stays null and MediaCodec delivers output in
        // ByteBuffers.
        if (mf_bProbeForStretching)
        {
            m_mctarget = m_icaGlRendererForTest.GetMediaCodecSessionImage();
            SurfaceTexture surfaceTexture = m_surfaceTexture = new SurfaceTexture(m_mctarget.GetMediaCodecTargetTextureId());
            m_mctarget.SetMediaCodecTarget(surfaceTexture);
            m_mctarget.SetCallback(this);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = m_surface = new Surface(surfaceTexture);
        }
        mediaCodec.configure(mediaFormat, surface, null, 0);
        mediaCodec.start();


        // If no input buffer appears within the timeout, nothing is measured and the started codec
        // is left for Probe to stop and release.
        int i = mediaCodec.dequeueInputBuffer(TESTVIDEODECODETIMEOUT_MICROSECONDS);
        if (i < 0)
        {
            // No input buffer became available in time.
            if (mf_bProbeForStretching)
            {
                synchronized (m_oTestCompleteLock)
                {
                    m_bTestComplete = true;
                    m_oTestCompleteLock.notify();
                }
            }
            return;
        }

        // The whole clip goes into one buffer; rewind positions it at zero, and a clip larger than
        // the buffer's capacity makes put throw BufferOverflowException.
        ByteBuffer inputBuffer = mediaCodec.getInputBuffers()[i];
        inputBuffer.rewind();
        inputBuffer.put(m_abTestVideo);
        // No end-of-stream flag is sent, so a decoder that holds frames until more input arrives
        // answers with INFO_TRY_AGAIN_LATER, which the loop below reads as buffering.
        mediaCodec.queueInputBuffer(i, 0, m_abTestVideo.length, 0, 0);


        int iOutputBufferHandle;
        while (true)
        {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            iOutputBufferHandle = mediaCodec.dequeueOutputBuffer(bufferInfo, TESTVIDEODECODETIMEOUT_MICROSECONDS);


            switch(iOutputBufferHandle)
            {
                // Only the reported output height decides here. Below 600 ends the probe with
                // roundingUp still NOT_SET; exactly 600 records FALSE. Above 600, for example 608,
                // nothing is set: the frame is rendered and ScreenCapture judges stretching from
                // the pixels.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    if (mf_bProbeForStretching)
                    {
                        MediaFormat mediaFormatNow = mediaCodec.getOutputFormat();
                        geometry.DimSize dimSurface = new geometry.DimSize(mediaFormatNow.getInteger(MediaFormat.KEY_WIDTH),
                                                                   mediaFormatNow.getInteger(MediaFormat.KEY_HEIGHT));
                        m_outputSize.set(new ViewportInfo.ImmutableDimension(dimSurface.getWidth(), dimSurface.getHeight()));
                        if (dimSurface.getHeight() < TESTVIDEOHEIGHT)
                        {
                            synchronized (m_oTestCompleteLock)
                            {
                                m_bTestComplete = true;
                                m_oTestCompleteLock.notify();
                            }
                        }
                        else if (dimSurface.getHeight() == TESTVIDEOHEIGHT)
                        {
                            mf_results.roundingUp = MediaCodecPrefs.TriStatePref.FALSE;
                            synchronized (m_oTestCompleteLock)
                            {
                                m_bTestComplete = true;
                                m_oTestCompleteLock.notify();
                            }
                        }
                    }
                    // Even when the probe was just marked complete, the loop keeps waiting for the
                    // actual output buffer.
                    continue;

                // A timeout with no output means the decoder held back the single queued access
                // unit.
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    mf_results.buffering = MediaCodecPrefs.TriStatePref.TRUE;
                    if (mf_bProbeForStretching)
                    {
                        synchronized (m_oTestCompleteLock)
                        {
                            m_bTestComplete = true;
                            m_oTestCompleteLock.notify();
                        }
                    }
                    return;

                // A buffer-array change carries no result; keep waiting for real output.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    continue;
            }

            if (iOutputBufferHandle >= 0)
            {
                mf_results.buffering = MediaCodecPrefs.TriStatePref.FALSE;
                // The render flag is true only in stretch mode, which pushes the frame to the
                // SurfaceTexture and triggers onFrameAvailable.
                mediaCodec.releaseOutputBuffer(iOutputBufferHandle, mf_bProbeForStretching);
                return;
            }
        }
    }


    /**
     * Builds a continuously rendering configuration that targets a MediaCodec texture, skips the
     * RGBA surface and glFinish, and shares m_outputSize so the renderer tracks the decoder's
     * output size.
     */
    private IcaGlRenderer.Config GetIcaGlRendererConfigForMediaCodecTest()
    {
        IcaGlRenderer.Config icaGlRendererConfig = new IcaGlRenderer.Config();
        icaGlRendererConfig.setCallbacks(this);
        icaGlRendererConfig.setActivity(mf_activity);
        icaGlRendererConfig.setbRenderContinuously(true);

        icaGlRendererConfig.seteH264SurfaceType(IcaGlRenderer.Config.H264SurfaceType.MEDIA_CODEC);
        icaGlRendererConfig.setbRenderRgbaSurface(false);
        icaGlRendererConfig.setbCallGlFinish(false);
        icaGlRendererConfig.setStatsOpenGl(null);
        icaGlRendererConfig.setbMediaCodecRoundedUpResolutionStretched(false);
        icaGlRendererConfig.setMediaCodecOutputSize(m_outputSize);
        icaGlRendererConfig.setGlhook(new OpenGlNoDbg());

        return icaGlRendererConfig;
    }


    /**
     * Sums the first two bytes of each 4-byte pixel, taken as red and green, across one row of at
     * most 800 pixels, and reports stretching when red outweighs green.
     */
    private boolean IsTestImageStretched(byte[] abImage, geometry.DimSize dimSurface)
    {
        // calculate accumulated red and green along one row of the image
        int iGreen = 0;
        int iRed = 0;

        // row to sample, relative to the surface height
        int iY = (dimSurface.getHeight() - TESTVIDEOHEIGHT) + 8;
        // The sampled row index is iY - 1 = height - 600 + 7, so it stays the same distance from
        // the bottom edge whatever the surface height. For 800x600: iY = 8, offset = 7*4*800 =
        // 22400, end = 25600.
        int iOffset = ((iY - 1) * 4 * dimSurface.getWidth());
        int iEndOffset = iOffset + (Math.min(TESTVIDEOWIDTH, dimSurface.getWidth()) * 4);
        for (int i = iOffset; i < iEndOffset; i += 4)
        {
            // Bytes are signed in Java, so negative values are shifted by 256 to their unsigned
            // 0..255 value; -1 becomes 255.
            iRed += (abImage[i] >= 0) ? abImage[i] : (256 + abImage[i]);

            iGreen += (abImage[i + 1] >= 0) ? abImage[i + 1] : (256 + abImage[i + 1]);
        }

        return (iRed > iGreen);
    }


    /**
     * Reads the raw resource in a single read call; a short read counts as failure, as does an
     * IOException. The stream is closed either way.
     */
    private boolean ReadTestVideoFromResources(int resid, int iTestVideoSize)
    {
        InputStream inputStream = mf_activity.getResources().openRawResource(resid);
        m_abTestVideo = new byte[iTestVideoSize];
        try
        {
            int iBytesRead = inputStream.read(m_abTestVideo);
            if (iBytesRead != m_abTestVideo.length)
            {
                return false;
            }

        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException ignore) { }
        }

        return true;
    }


    // When probing for stretching, this blocks until the probe results have been collected.
    public MediaCodecHelpers.MediaCodecBehavior Probe(String strCallingThreadId)
    {
        // Stretch probing uses the two-frame clip, plain buffering probing the one-frame clip.
        if (mf_bProbeForStretching)
        {
            if (ReadTestVideoFromResources(TESTVIDEORESID_2FRAMES, TESTVIDEOSIZE_2FRAMES) == false)
            {
                return mf_results;
            }
        }
        else
        {
            if (ReadTestVideoFromResources(TESTVIDEORESID_1FRAME, TESTVIDEOSIZE_1FRAME) == false)
            {
                return mf_results;
            }
        }

        if (mf_bProbeForStretching == false)
        {
            DecodeTestFrame();
        }
        else
        {
            IcaGlRenderer.Config icaGlRendererConfig = GetIcaGlRendererConfigForMediaCodecTest();
            // The render source reports the probe-texture state in its lowest bit and supplies a
            // viewport scaled from the 800x600 test image to the GL surface.
            m_icaGlRendererForTest = new IcaGlRenderer(new RenderSource()
            {
                @Override
                public int getAsInt()
                {
                    // lowest bit: probe texture ready
                    return (mv_bStretchProbeTextureReady ? 1 : 0) | 0x40000000;
                }

                @Override
                public ViewportInfo getViewport()
                {
                    // Scale is the GL surface width divided by 800; a 1600-pixel-wide surface
                    // gives 2.0.
                    return new ViewportInfo(7, 0, 0, TESTVIDEOWIDTH, TESTVIDEOHEIGHT, m_dimGlSurfaceSize.getWidth(), m_dimGlSurfaceSize.getHeight(), 0, 0, TESTVIDEOWIDTH, TESTVIDEOHEIGHT, 1.0f * m_dimGlSurfaceSize.getWidth() / TESTVIDEOWIDTH);
                }

                @Override
                public RenderSource.CursorSource getCursor()
                {
                    // The probe offers no cursor or flip chain; a renderer call to either ends in
                    // an exception.
                    throw new RuntimeException("No cursor in probe viewport");
                }

                @Override
                public RenderSource.FlipChain getFlipChain()
                {
                    throw new RuntimeException("No flipchain in probe viewport");
                }

                @Override
                public boolean isSet(int flags)
                {
                    return FlagSet.FlagUtils.containsMask(getAsInt(), flags);
                }
            }, icaGlRendererConfig,
              new H264SupportBase(new H264SupportBase.H264SupportConfig(), false)
            {
                // Stub decoding support: no images to hand out, Start and Stop do nothing, and
                // asking for dirty regions throws.
                @Override
                public IcaSessionImages GetImages() { return null; }

                @Override
                public void ReleaseImages() { }

                @Override
                protected Region GetTwBitmapsDirtyRegion() { throw new RuntimeException("No regions in mediacodec probe"); }

                @Override
                protected void Start() { /* disabled */ }

                @Override
                protected void Stop() { /* disabled */}
            },
              true);
            // Starting the renderer leads to SurfaceReady, which is what actually decodes the test
            // frame in stretch mode.
            m_icaGlRendererForTest.Start();

            // Checking the flag inside the loop and under the lock covers spurious wakeups,
            // interrupts and a notify that happened before the wait began.
            for (;;)
            {
                synchronized (m_oTestCompleteLock)
                {
                    if (m_bTestComplete)
                    {
                        break;
                    }

                    try {
                        m_oTestCompleteLock.wait();
                    }
                    catch (InterruptedException e) { /* keep waiting */ }
                }
            }

            // The renderer is stopped before the decoder and its surface are released below.
            m_icaGlRendererForTest.Stop();
        }

        // The probe is over and the renderer stopped: free the decoder, then its surface.
        if (m_mediaCodec != null)
        {
            m_mediaCodec.stop();
            m_mediaCodec.release();
        }
        // The Surface and SurfaceTexture are created together in DecodeTestFrame, so checking one
        // covers both.
        if (m_surface != null)
        {
            m_surface.release();
            m_surfaceTexture.release();
        }
        return mf_results;
    }


    //************************************************************
    // IcaGlRenderer callbacks
    //************************************************************

    @Override
    public void ScreenCapture(ByteBuffer bbCapturedImage)
    {
        // Reaching here before the decoded frame was delivered and drawn throws, and the probe is
        // then left without a result.
        if (mv_bStretchProbeTextureReady == false)
        {
            throw new RuntimeException();
        }
        if (mv_bTextureRendered == false)
        {
            throw new RuntimeException();
        }

        // Expects a tightly packed 4-byte-per-pixel capture of the whole GL surface; a smaller
        // buffer makes get throw BufferUnderflowException.
        byte[] abImage = new byte[m_dimGlSurfaceSize.getWidth() * m_dimGlSurfaceSize.getHeight() * 4];
        bbCapturedImage.rewind();
        bbCapturedImage.get(abImage);

        if (IsTestImageStretched(abImage, m_dimGlSurfaceSize))
        {
            mf_results.roundingUp = MediaCodecPrefs.TriStatePref.TRUE;
        }
        else
        {
            mf_results.roundingUp = MediaCodecPrefs.TriStatePref.FALSE;
        }

        // Sets the result before waking Probe, so the waiting thread reads the final roundingUp
        // value.
        synchronized (m_oTestCompleteLock)
        {
            m_bTestComplete = true;
            m_oTestCompleteLock.notify();
        }
    }


    @Override
    public void SurfaceReady(geometry.DimSize dimSurface)
    {
        // Stored before decoding starts because the viewport, the capture size and the stretch
        // check all depend on it.
        m_dimGlSurfaceSize = new geometry.DimSize(dimSurface);
        DecodeTestFrame();
    }

    @Override
    public void TextureUpdateRendered()
    {
        // Records that the renderer has drawn the updated texture; ScreenCapture requires this.
        mv_bTextureRendered = true;
    }


    // **************************************************************
    // OnFrameAvailableListeners:
    // **************************************************************

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // Informs the target first, then sets the flag that turns on the render source's lowest
        // bit.
        m_mctarget.TextureUpdated();
        mv_bStretchProbeTextureReady = true;
    }
}
