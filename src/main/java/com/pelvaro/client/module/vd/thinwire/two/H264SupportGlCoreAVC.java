/*
 * Decodes H.264 frames in software into a YUV underlay and composes conventional bitmaps into an
 * RGBA overlay, both handed to a GL renderer for drawing. It runs in one of two modes chosen by
 * config.h264Config.doubleBuffer: a DoubleBuffer of two IcaSessionImages, or one shared
 * IcaSessionImages guarded by the base class's singleLvb* wait and done calls. A frame starts in
 * RenderH264Frame or ReceivedFirstOverlayBitmap (or both), and Eof closes it and invalidates the
 * session image. The drawing side then pairs GetImages with ReleaseImages. For each image, region
 * fields (dirty, occupied, screen update, decoder copyback) are carried from frame to frame so
 * that only changed or uncovered areas are cleared, copied, decoded and repainted.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.thinwire.bitmap.DirectFrameBufferTexture;
import com.pelvaro.graphics.DoubleBuffer;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.graphics.IH264ToYuvDecoder;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.DisplayCanvas;
import com.pelvaro.hdx.client.util.Converter;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * A version that uses a real AVC decoder in software and is compatible with
 * OpenGl rendering
 *
 */
public class H264SupportGlCoreAVC extends H264SupportBase {
    /**
     * Canvas the session renderer is attached to in Start.
     */
    private final DisplayCanvas m_canvas;
    /**
     * Built in the constructor from this instance and driven by the session renderer's start, stop
     * and render callbacks.
     */
    private final IcaGlRenderer m_glRenderer;
    /**
     * Runnable returned by the canvas when the renderer is attached; it stays null until Start
     * runs, which is why Stop checks it.
     */
    private Runnable m_detachRenderer;
	
    /**
     * Pair of image sets; only used when doubleBuffer is set.
     */
    private DoubleBuffer<IcaSessionImages> m_db;

    /**
     * Only image set when doubleBuffer is off; otherwise it stays null.
     */
    private IcaSessionImages m_images;

    /** Buffer currently handed out for showing; null when none is. */
    private DoubleBuffer.SingleBuffer<IcaSessionImages>
                    m_bufferCurrentlyShowing;

    /**
     * Buffer held between
     * DoubleBuffer.GetBufferForComposition() and ReleaseBufferForComposition()
     */
    private DoubleBuffer.SingleBuffer<IcaSessionImages>
                    m_bufferCurrentlyComposing;
    /**
     * Buffer that received the most recent H264 frame; null until the first one.
     */
    private DoubleBuffer.SingleBuffer<IcaSessionImages> m_bufferLastH264Frame;
    
    /** BGRA blanking data for clearing overlay region before composition. */
    private int[] m_aiBlank;
    /** Region occupied by the overlay of the last conventional frame. */
    private Region m_rgnLastTwFrameOccupied;

    /**
     * Fails with AssertionError unless a YUV decoder is configured exactly when the decoder type
     * is not MEDIA_CODEC_TO_GL_SURFACE. Only the software YUV path is used here.
     */
    H264SupportGlCoreAVC(H264SupportConfig config, boolean soft,
                       Converter<H264SupportBase, IcaGlRenderer> glRenderCreator) {
        super(config, soft);
        m_canvas = config.rendererType;
        // The renderer is created from this instance before the decoder check below runs.
        m_glRenderer = glRenderCreator.apply(this);
        final boolean hasYuvDecoder = this.config.yuvDecoder != null;
        final boolean usesSwCodec = this.config.h264Config.decoderType != H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE;
        LogHelper.logDebug(1L, "H264SupportGlCoreAVC.ctor - top");
        // A YUV decoder must be present exactly when the frames are not decoded straight to a GL surface
        if (hasYuvDecoder != usesSwCodec) {
            throw new AssertionError();
        }
    }

    /**
     * Copies each rectangle of rgnToCopy from one overlay to the other. The configured frame width
     * is used as the row length of both buffers.
     */
    private void CopyBetweenRgbaBuffers(final IntBuffer source, final IntBuffer destination, final Region rgnToCopy)
    {
        NativeGraphicsLibBase.CopyRgbaImageRectsIntBuffers(source, destination, config.h264Config.getDimSize().getWidth(), rgnToCopy);
    }

    /**
     * Double buffering wraps two image sets in a DoubleBuffer, and the GL framebuffer is switched
     * per frame in ReceivedFirstOverlayBitmap. Single buffering keeps one set, and with an RGBA
     * overlay binds its framebuffer once here.
     */
    private void CreateBuffers() {
        LogHelper.logInfo(16384L, "H264SupportGlCoreAVC.CreateBuffers - top.  Creating first buffer");
        IcaSessionImages imagesFirst = CreateIcaSessionImages();
        if (config.h264Config.doubleBuffer) {
            LogHelper.logInfo(16384L, "H264SupportGlCoreAVC.CreateBuffers - top.  Creating second buffer");
            IcaSessionImages imagesSecond = CreateIcaSessionImages();
            m_db = new DoubleBuffer<IcaSessionImages>(imagesFirst, imagesSecond, true);
        } else {
            m_images = imagesFirst;
            if ( m_bRgbaOverlay) {
                config.graphicsContext.SetFrameBuffer(imagesFirst.getRgbaOverlay().getFramebuffer());
            }
        }
        LogHelper.logInfo(16384L, "H264SupportGlCoreAVC.CreateBuffers - bottom.");
    }

    /**
     * Builds one image set: a YUV underlay sized from the decoder's stride, plus an RGBA overlay
     * backed by a framebuffer texture when m_bRgbaOverlay is set.
     */
    private IcaSessionImages CreateIcaSessionImages() {
        LogHelper.logDebug(16384L, "  H264SupportGlCoreAVC.CreateIcaSessionImages - top.");
        IcaSessionImages images = new IcaSessionImages();
        LogHelper.logDebug(16384L, "  H264SupportGlCoreAVC.CreateIcaSessionImages - Creating image for software H264 rendering.");
        final IcaSessionImageYuv h264Underlay = new IcaSessionImageYuv(config.h264Config.getDimSize(), config.regionFactory);
        h264Underlay.setePixelArrangement(IcaSessionImageYuv.PixelArrangement.CHROMAS_INTERSPERSED_BY_LINE_UV);
        // Row stride comes from the decoder for the frame width, so it can exceed the width
        // itself.
        h264Underlay.setiYStride(config.yuvDecoder.GetStride(config.h264Config.getDimSize().getWidth()));
        // Each chroma plane has half the Y stride. For example, a Y stride of 1920 gives 960, and
        // the buffer below then holds 1920*height*3/2 bytes.
        h264Underlay.setiUStride(h264Underlay.getiYStride() / 2);
        h264Underlay.setiVStride(h264Underlay.getiYStride() / 2);
        h264Underlay.setiChromasStride(-1);
        h264Underlay.setePixelArrangement(IcaSessionImageYuv.PixelArrangement.CHROMAS_INTERSPERSED_BY_LINE_UV);
        // Y plane plus the two quarter-size chroma planes
        h264Underlay.setBbImage(ByteBuffer.allocateDirect(h264Underlay.getiYStride() * config.h264Config.getDimSize().getHeight() * 3 / 2));
        images.setH264Underlay(h264Underlay);
        if ( m_bRgbaOverlay) {
            LogHelper.logDebug(16384L, "  H264SupportGlCoreAVC.CreateIcaSessionImages - Creating image for RGBA overlay.");
            images.setRgbaOverlay(new IcaSessionImageRgba(config.h264Config.getDimSize(), config.regionFactory));
            images.getRgbaOverlay().setFramebuffer(
                            new DirectFrameBufferTexture(config.h264Config.getDimSize().getWidth(), config.h264Config.getDimSize().getHeight(),
                                            config.graphicsContext));
            // The overlay's pixel buffer is taken from its framebuffer, with a stride of exactly
            // the frame width in pixels.
            images.getRgbaOverlay().setIbImage(images.getRgbaOverlay().getFramebuffer().getIntBufferPixels());
            images.getRgbaOverlay().setiStrideInPixels(config.h264Config.getDimSize().getWidth());
        }
        return images;
    }


    /**
     * Decodes into the underlay's byte buffer, passing its decoder copyback region, so the region
     * must be set before this call. The render result is only logged.
     */
    private void DecodeWithSoftwareDecoder(byte[] bbH264, int head, IcaSessionImageYuv h264Underlay) {
        LogHelper.logDebug(1L, "H264SupportGlCoreAVC.DecodeWithSoftwareDecoder - decoding frame");
        String s = yuvDumpFilename();
        final IH264ToYuvDecoder.DecodingDetails details = new IH264ToYuvDecoder.DecodingDetails();
        final H264ToArgbDecoder.RenderResult iFinalContentsArrangement = config.yuvDecoder.H264ToYuv(bbH264, head, h264Underlay.getBbImage(),
                        h264Underlay.getRgnDecoderCopyback(), null, s, details);
        LogHelper.logDebug(1L, "H264SupportGlCoreAVC.DecodeWithSoftwareDecoder - decoding result: " + iFinalContentsArrangement);
        // Any reported pixel arrangement other than 2 aborts with a RuntimeException.
        if (details.getIePixelArrangement() != 2) {
            throw new RuntimeException();
        }
    }

    /**
     * Sets the overlay's screen-update and occupied regions once a frame has been
     * composed into the double buffer.
     */
    private void PostprocessOverlayLvbDoubleBuffer()
    {
        final IcaSessionImageRgba rgbaFrame = m_bufferCurrentlyComposing.GetContent().getRgbaOverlay();  
        // Example: if the last TW frame occupied A and this frame's dirty region is B, the screen
        // update becomes A+B and occupied becomes B.
        if (m_bReceivedH264ImageThisFrame)
        {
            LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbDoubleBuffer - Hybrid frame.  rgnScreenUpdate=rgnDirtyRegionFromTw+m_rgnLastTwFrameOccupied, rgnOccupied=rgnDirtyRegionFromTw");
            // Hybrid frame:  Repaint all of the regions from the last TW frame's occupied regions since they were covered by H.264,
            // and make the occupied region equal to the dirty region.
            rgbaFrame.setRgnScreenUpdate(rgbaFrame.getRgnDirtyRegionFromTw().Sum(m_rgnLastTwFrameOccupied));
            rgbaFrame.setRgnOccupied(rgbaFrame.getRgnDirtyRegionFromTw());
        }
        else
        {
            // With no H.264 image this frame, an H264 frameType still selects the same A+B update
            // and B occupancy as a hybrid frame.
            if (frameType == TwTwoDriver.FrameType.H264)
            {
                LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbDoubleBuffer - Conventional frame after H264-only frame.  rgnScreenUpdate=rgnDirtyRegionFromTw+m_rgnLastTwFrameOccupied, rgnOccupied=rgnDirtyRegionFromTw");
                // Conventional frame after an H264-only frame.  Treat as a hybrid frame and redraw the last occupied region.
                rgbaFrame.setRgnScreenUpdate(rgbaFrame.getRgnDirtyRegionFromTw().Sum(m_rgnLastTwFrameOccupied));
                rgbaFrame.setRgnOccupied(rgbaFrame.getRgnDirtyRegionFromTw());  
            }
            else
            {
                // Conventional frame after conventional/hybrid frame.  Draw the dirty region, but keep what the previous frames occupied.
                LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbDoubleBuffer - Conventional frame after conventional/hybrid frame.  rgnScreenUpdate=rgnDirtyRegionFromTw, rgnOccupied=rgnDirtyRegionFromTw+rgbaOtherBuffer.rgnOccupied");
                rgbaFrame.setRgnScreenUpdate(rgbaFrame.getRgnDirtyRegionFromTw());
                // Occupied grows instead: with last occupied A and dirty B, the update is B and
                // occupied is A+B.
                rgbaFrame.setRgnOccupied(rgbaFrame.getRgnDirtyRegionFromTw().Sum(m_rgnLastTwFrameOccupied));
            }
        }
        // Saved so the next composition can copy this region from the other buffer and add it to
        // later regions. The two buffers alternate, so each one lags a frame behind.
        m_rgnLastTwFrameOccupied = rgbaFrame.getRgnOccupied();
    }

    /**
     * Sets the overlay's screen-update and occupied regions once a frame has been
     * composed into the single buffer.
     */
    private void PostprocessOverlayLvbSingleBuffer()
    {
        final IcaSessionImageRgba rgbaFrame = m_images.getRgbaOverlay();  
        // Example for consecutive conventional frames: with previous occupied A and dirty B, the
        // update is B and occupied becomes A+B.
        if (!m_bReceivedH264ImageThisFrame && frameType != TwTwoDriver.FrameType.H264)
        {
            LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbSingleBuffer - Consecutive conventional frames.  rgnScreenUpdate=rgnDirtyRegionFromTw, rgnDirtyRegionFromTw=rgnDirtyRegionFromTw+rgnOccupied");
            // Conventional frame after conventional frame.  Draw the dirty region and keep what the previous frames occupied.
            rgbaFrame.setRgnScreenUpdate(rgbaFrame.getRgnDirtyRegionFromTw());
            rgbaFrame.setRgnOccupied(rgbaFrame.getRgnDirtyRegionFromTw().Sum(rgbaFrame.getRgnOccupied()));
        }
        else
        {
            LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbSingleBuffer - This frame is Hybrid and/or previous frame is H264 only.  rgnScreenUpdate = rgnDirtyRegionFromTw+rgnOccupied, rgnOccupied = rgnDirtyRegionFromTw");
            // Otherwise the whole old occupied area is repainted: update A+B, and occupied is
            // reset to B.
            rgbaFrame.setRgnScreenUpdate(rgbaFrame.getRgnDirtyRegionFromTw().Sum(rgbaFrame.getRgnOccupied()));
            rgbaFrame.setRgnOccupied(rgbaFrame.getRgnDirtyRegionFromTw());
        }
    }

    /**
     * Prepares the composing buffer's overlay. First it blanks what that overlay occupied if H.264
     * content is involved. Then it brings over the last TW frame's pixels from the other buffer,
     * and finally gives the frame a new dirty region.
     */
    private void PreprocessOverlayLvbDoubleBuffer()
    {
        final IcaSessionImageRgba rgbaFrame = m_bufferCurrentlyComposing.GetContent().getRgbaOverlay();  
        rgbaFrame.setbShowImage(true);

        if (m_bReceivedH264ImageThisFrame)
        {
            LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.PreprocessOverlayLvbSingleBuffer - This frame needs to be cleared");
            // Blanking happens before the copy below, so the copy can overwrite part of the
            // blanked area with current TW content.
            copyRgbaRects(m_aiBlank, rgbaFrame.getIbImage(), rgbaFrame.getRgnOccupied());
        }
        else
        {
            // Check the current frame AND THE LAST FRAME of the other type.
            if (frameType == TwTwoDriver.FrameType.H264 || frameType==TwTwoDriver.FrameType.H_264_PLUS_CONVENTIONAL ||  previousFrameType == TwTwoDriver.FrameType.H264)
            {
                // Clear what the overlay occupied before.
                LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.PreprocessOverlayLvbSingleBuffer - This frame needs to be cleared");
                copyRgbaRects(m_aiBlank, rgbaFrame.getIbImage(), rgbaFrame.getRgnOccupied());
            }
        }
        // The other buffer holds the most recent TW pixels. Without this copy the composing buffer
        // would still show content from two frames back.
        if (!m_bReceivedH264ImageThisFrame && frameType != TwTwoDriver.FrameType.H264)
        {
            // Conventional frame after conventional/hybrid frame.  Copy the previous frame's occupied region to the current frame.  
            LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.PreprocessOverlayLvbSingleBuffer - Conventional frame after conventional/hybrid frame...copying previous frame's dirty region to current frame");
            DoubleBuffer.SingleBuffer<IcaSessionImages> other = m_bufferCurrentlyComposing.Other();
            // m_rgnLastTwFrameOccupied must not be null here; in double-buffer mode the session
            // renderer's start creates it.
            CopyBetweenRgbaBuffers(other.GetContent().getRgbaOverlay().getIbImage(), rgbaFrame.getIbImage(), m_rgnLastTwFrameOccupied);
        }
        // The new region is the one GetTwBitmapsDirtyRegion hands out for the overlay bitmaps of
        // this frame.
        rgbaFrame.setRgnDirtyRegionFromTw(config.regionFactory.CreateRegionForGlTwOverlays(config.h264Config.getDimSize())); 
   }

    private void PreprocessOverlayLvbSingleBuffer()
    {
        final IcaSessionImageRgba rgbaFrame = m_images.getRgbaOverlay();  
        rgbaFrame.setbShowImage(true);
        // Only one overlay exists, so no copy is needed; the old occupied area is blanked only
        // when H.264 content is involved.
        if (m_bReceivedH264ImageThisFrame || frameType == TwTwoDriver.FrameType.H264)
        {
            // Clear what the overlay occupied before.
            LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.PreprocessOverlayLvbSingleBuffer - This frame is Hybrid and/or previous frame is H264 only...clearing occupied region");
            // m_aiBlank is sized width*height in start, which covers any region within the frame.
            copyRgbaRects(m_aiBlank, m_images.getRgbaOverlay().getIbImage(), m_images.getRgbaOverlay().getRgnOccupied());
        }
        rgbaFrame.setRgnDirtyRegionFromTw(config.regionFactory.CreateRegionForGlTwOverlays(config.h264Config.getDimSize())); 
    }
    /**
     * Always throws; tracked bitmap deletion is not handled by this class.
     */
    @Override
    protected void DeleteTrackedBitmap(Rect r) {
        throw new RuntimeException();
    }

    @Override
    protected void Eof() {
        LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.Eof - top");

        // A frame must have received at least one H.264 or overlay image before Eof.
        if (!m_bReceivedH264ImageThisFrame && !m_bReceivedOverlayImageThisFrame)
            throw new RuntimeException();

        if (config.h264Config.doubleBuffer) {
            if (m_bReceivedOverlayImageThisFrame) {
                // Post-processing reads m_bufferCurrentlyComposing, so it must run before that
                // field is cleared below.
                PostprocessOverlayLvbDoubleBuffer();
                LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap before:");
                traceImage(m_bufferCurrentlyComposing.GetContent().getRgbaOverlay());
            }

            // After release the buffer can be handed out by GetBufferForShowing. The local
            // reference is still used for the dump before being nulled.
            m_db.ReleaseBufferForComposition(m_bufferCurrentlyComposing);
            if (m_bReceivedOverlayImageThisFrame)
                dumpLvbIfConfigured(m_bufferCurrentlyComposing.GetContent().getRgbaOverlay().getIbImage(),
                                m_bufferCurrentlyComposing.m_iId);
            // Clearing this lets the next ReceivedFirstOverlayBitmap or RenderH264Frame acquire a
            // fresh composition buffer.
            m_bufferCurrentlyComposing = null;
        } else {
            if (m_bReceivedOverlayImageThisFrame) {
                PostprocessOverlayLvbSingleBuffer();
                LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap before:");
                traceImage(m_images.getRgbaOverlay());
            }
            // Ends the composition started by singleLvbWaitToCompose in RenderH264Frame or
            // ReceivedFirstOverlayBitmap.
            singleLvbDoneComposing();
            if (m_bReceivedOverlayImageThisFrame)
                dumpLvbIfConfigured(m_images.getRgbaOverlay().getIbImage(), 0);
        }

        // Marks the session image for redraw by the GL renderer once the frame is complete.
        m_glRenderer.InvalidateSessionImage();
        super.Eof();
    }

    @Override
    public IcaSessionImages GetImages() {

        // Each non-null result must be followed by ReleaseImages. A second call without a release
        // throws.
        if (config.h264Config.doubleBuffer) {
            if (m_bufferCurrentlyShowing != null)
                throw new RuntimeException();
            m_bufferCurrentlyShowing = m_db.GetBufferForShowing(false);

            // Returns null when the double buffer has nothing to show.
            if (m_bufferCurrentlyShowing == null)
                return null;
            else
                return m_bufferCurrentlyShowing.GetContent();
        } else {
            // Single mode returns the shared images only when isNewH264FrameReady reports a new
            // frame; otherwise it returns null.
            if (isNewH264FrameReady())
                return m_images;
            else
                return null; 
        }
    }

    @Override
    protected Region GetTwBitmapsDirtyRegion() {
        // Valid only after ReceivedFirstOverlayBitmap in the current frame.
        if (!m_bReceivedOverlayImageThisFrame)
            throw new RuntimeException();
        if (config.h264Config.doubleBuffer)
            return m_bufferCurrentlyComposing.GetContent().getRgbaOverlay().getRgnDirtyRegionFromTw();
        else
            return m_images.getRgbaOverlay().getRgnDirtyRegionFromTw();
    }

    @Override
    protected void ReceivedFirstOverlayBitmap() {
        // May run only once per frame.
        if (m_bReceivedOverlayImageThisFrame)
            throw new RuntimeException();

        super.ReceivedFirstOverlayBitmap();

        if ( config.h264Config.doubleBuffer) {
            // If RenderH264Frame already acquired a buffer this frame, that same buffer is reused
            // so both layers land in one image set.
            if (m_bufferCurrentlyComposing == null) {
                // The first frame can be H264, TW, or a combination.
                m_bufferCurrentlyComposing = m_db.GetBufferForComposition();
                m_bufferCurrentlyComposing.GetContent().setiFrameNum( config.frameCounts.getNonEmpty());
            }
            LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap before:");
            traceRgbaRegions(m_bufferCurrentlyComposing.GetContent().getRgbaOverlay());
            // GL drawing for this frame's overlay goes to the composing buffer's framebuffer.
            config.graphicsContext.SetFrameBuffer(m_bufferCurrentlyComposing.GetContent().getRgbaOverlay().getFramebuffer());
            PreprocessOverlayLvbDoubleBuffer();
        } else {
            // RenderH264Frame already waited for this frame, so waiting again is skipped.
            if (!m_bReceivedH264ImageThisFrame)
                singleLvbWaitToCompose();
            LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap before:");
            traceImage(m_images.getRgbaOverlay());
            PreprocessOverlayLvbSingleBuffer();
        }

        LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap - bottom");
    }

    @Override
    public void ReleaseImages() {
        if (config.h264Config.doubleBuffer) {
            // Throws unless GetImages handed out a buffer that has not been released yet.
            if (m_bufferCurrentlyShowing == null)
                throw new RuntimeException();
            m_bufferCurrentlyShowing.GetContent().getH264Underlay().setbShowImage(false);
            if ( m_bRgbaOverlay)
                m_bufferCurrentlyShowing.GetContent().getRgbaOverlay().setbShowImage(false);

            // Returns the buffer to the DoubleBuffer and clears the field so the next GetImages is
            // allowed.
            m_db.ReleaseBufferForShowing(m_bufferCurrentlyShowing);
            m_bufferCurrentlyShowing = null;
        } else {
            m_images.getH264Underlay().setbShowImage(false);
            if ( m_bRgbaOverlay)
                m_images.getRgbaOverlay().setbShowImage(false);
            // Single mode signals the end of drawing, which lets composition of the shared images
            // go ahead.
            singleLvbDoneDrawing();
        }
    }

    /**
     * bufferLastH264Frame is the buffer now composing. It is compared with the buffer of the
     * previous H.264 frame to choose the copyback region passed to the decoder.
     */
    private void ProcessH264RegionsDoubleBuffer(IcaSessionImageYuv h264Underlay, Region rgnDirtyNew, DoubleBuffer.SingleBuffer<IcaSessionImages> bufferLastH264Frame) {
        
        h264Underlay.setRgnDirtyRegionFromTw(rgnDirtyNew);
        h264Underlay.setRgnScreenUpdate(rgnDirtyNew.clone());
        
        // A null previous buffer, as on the first H.264 frame, takes the same-buffer branch.
        if (m_bufferLastH264Frame != null && bufferLastH264Frame.m_iId != m_bufferLastH264Frame.m_iId) {
                LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.ProcessH264RegionsDoubleBuffer - this is a DIFFERENT buffer than the previous H264 frame.  rgnDecoderCopyback=rgnDirtyNew+lastbuffer.rgnOccupied, rgnOccupied=rgnDirtyRegionFromTw");
                // The last H264 frame was from the "other" buffer.
                h264Underlay.setRgnDecoderCopyback(rgnDirtyNew.Sum(
                                ((IcaSessionImageYuv) m_bufferLastH264Frame.GetContent().getH264Underlay()).getRgnOccupied()));
                h264Underlay.setRgnOccupied(h264Underlay.getRgnDirtyRegionFromTw());
            } else {
                LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.ProcessH264RegionsDoubleBuffer - this is the SAME buffer than the previous H264 frame.  rgnDecoderCopyback=rgnDirtyNew, rgnOccupied=rgnDirtyNew+rgnOccupied");
                h264Underlay.setRgnDecoderCopyback(rgnDirtyNew);
                // Same buffer: copyback is just B, and occupied grows from A to A+B.
                h264Underlay.setRgnOccupied(h264Underlay.getRgnOccupied().Sum(rgnDirtyNew));
            }
        m_bufferLastH264Frame = bufferLastH264Frame;
    }
    

    /**
     * One underlay is reused every frame, so only the new dirty region is decoded and repainted.
     * Occupancy is not tracked and is set to null.
     */
    private void ProcessH264RegionsSingleBuffer(IcaSessionImageYuv h264Underlay, Region rgnDirtyNew) {
        h264Underlay.setRgnOccupied(null);
        h264Underlay.setRgnDecoderCopyback(rgnDirtyNew);
        h264Underlay.setRgnDirtyRegionFromTw(rgnDirtyNew);
        h264Underlay.setRgnScreenUpdate(rgnDirtyNew);
    }
    
    @Override
    protected void RenderH264Frame(final byte[] bbH264, int head, int tail, int length, Region rgnDirtyNew) {
        super.RenderH264Frame(bbH264, head, tail, length, rgnDirtyNew);
        // The full repaint period is applied to rgnDirtyNew before any region is derived from it.
        applyFullRepaintPeriod(rgnDirtyNew);

        IcaSessionImageYuv h264Underlay;
        DoubleBuffer.SingleBuffer<IcaSessionImages> bufferLastH264Frame;

        if ( config.h264Config.doubleBuffer) {
            // Acquires a new composition buffer and stamps it with the non-empty frame count. Eof
            // later releases it.
            m_bufferCurrentlyComposing = m_db.GetBufferForComposition();
            m_bufferCurrentlyComposing.GetContent().setiFrameNum(config.frameCounts.getNonEmpty());
            h264Underlay = (IcaSessionImageYuv) m_bufferCurrentlyComposing.GetContent().getH264Underlay();
            bufferLastH264Frame = m_bufferCurrentlyComposing;
        } else {
            singleLvbWaitToCompose();
            h264Underlay = (IcaSessionImageYuv) m_images.getH264Underlay();
            bufferLastH264Frame = null;
        }

        LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.RenderH264Frame before:");
        traceDirtyRegion(rgnDirtyNew, h264Underlay);
        h264Underlay.setbShowImage(true);

        // Regions are set before decoding because DecodeWithSoftwareDecoder reads the copyback
        // region.
        if (config.h264Config.doubleBuffer)
            ProcessH264RegionsDoubleBuffer(h264Underlay, rgnDirtyNew, bufferLastH264Frame);
        else {
            ProcessH264RegionsSingleBuffer(h264Underlay, rgnDirtyNew);
        }

        DecodeWithSoftwareDecoder(bbH264, head, h264Underlay);

        if (LogHelper.isLevelEnabled(3, 16384L)) {
            LogHelper.logDebug(16384L, "H264SupportGlCoreAVC.RenderH264Frame after");
            traceImage(h264Underlay);
        }

    }

    @Override
    protected void Start() {
        // The renderer's start and stop callbacks run on the canvas side and create and free the
        // decoder, buffers and GL renderer.
        m_detachRenderer = m_canvas.attachRenderer(m_renderer);
    }

    @Override
    protected void Stop() {
        // Does nothing if Start never attached the renderer.
        if (m_detachRenderer != null)
            m_detachRenderer.run();
    }

	/**
	 * Session renderer attached to the canvas; its callbacks own the decoder, buffer and GL
	 * renderer lifetimes.
	 */
	private final DisplayCanvas.SessionRenderer m_renderer = new DisplayCanvas.SessionRenderer
		() {
        @Override
        public void start() {
            LogHelper.logInfo(1L, "H264SupportGlCoreAVC.Start - top");
            LogHelper.logInfo(1L, "H264SupportGlCoreAVC.Start - Creating H264 software decoder");
            // Decoding starts before CreateBuffers, which asks the decoder for its stride; a
            // failed start throws.
            if (!config.yuvDecoder.StartH264Decoding(config.h264Config.getDimSize().getWidth(), config.h264Config.getDimSize().getHeight()))
                throw new RuntimeException();
                       
            CreateBuffers();
            if (m_bRgbaOverlay) {
                // Blank source for clearing overlay regions, holding one int per pixel of the full
                // frame.
                m_aiBlank = new int[config.h264Config.getDimSize().getWidth() * config.h264Config.getDimSize().getHeight()];
                // Double buffering needs an initial last-occupied region, because
                // PreprocessOverlayLvbDoubleBuffer copies and sums with it on the first frame.
                if (config.h264Config.doubleBuffer)
                    m_rgnLastTwFrameOccupied = config.regionFactory.CreateRegionForGlTwOverlays(config.h264Config.getDimSize());
            }

            LogHelper.logInfo(1L, "H264SupportGlCoreAVC.Start - Creating and starting GL Renderer");
            // Started last, after the buffers it draws from exist.
            m_glRenderer.Start();

            LogHelper.logInfo(1L, "H264SupportGlCoreAVC.Start - bottom");
        }

        @Override
        public void stop() {
            LogHelper.logInfo(1L, "H264SupportGlCoreAVC.Stop - top");
            LogHelper.logInfo(1L, "H264SupportGlCoreAVC.Stop - stopping GL renderer");
            // The GL renderer is stopped before the decoder.
            m_glRenderer.Stop();
            LogHelper.logInfo(1L, "H264SupportGlCoreAVC.Stop - stopping software decoder");
            config.yuvDecoder.StopH264Decoding();
            LogHelper.logInfo(1L, "H264SupportGlCoreAVC.Stop - top");
        }

        /**
         * Marks the session image as needing to be drawn again by the GL renderer.
         */
        @Override
        public void render() {
        	m_glRenderer.InvalidateSessionImage();
        }

		@Override
		public void render(int left, int top, int width, int height) {
		    // The rectangle is ignored; the whole session image is invalidated.
		    render();
			}
	};	
}
