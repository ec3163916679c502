/*
 * Wraps Android MediaCodec as an H.264 decoder that either shows decoded frames directly on a
 * SurfaceView or copies planar YUV bytes into a caller's array. Setters work only before
 * StartH264Decoding. StartH264Decoding creates the codec by name; SupportsH264DecodingOnThisDevice
 * can pick that name when none was set. StopH264Decoding releases the codec and ends the
 * instance's life. Each render call queues one NALU buffer and its dirty region onto a FIFO, then
 * polls for output with a timeout chosen by loop state. The call may drop older outputs to keep
 * the newest, or return early and leave frames buffered in the decoder.
 */
package com.pelvaro.graphics;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceView;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.ValueHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MediaCodecH264Decoder implements IH264ToYuvDecoder {
    /**
     * Holds the dirty region sent with one input buffer, so the output that matches it (dequeued
     * in the same FIFO order) can report which area it changed.
     */
    private class BufferedFrame {
        private Region DirtyRects;

        private BufferedFrame(Region regionDirtyRects) {
            DirtyRects = regionDirtyRects;
        }
    }

    /**
     * One-way lifecycle enforced by CheckState: setters need NOT_STARTED, rendering and stopping
     * need STARTED, and since StartH264Decoding also needs NOT_STARTED, a stopped instance cannot
     * start again.
     */
    private enum LifetimeState {
        NOT_STARTED,
        STARTED,
        STOPPED;
    }

    /**
     * Chooses which configured timeout the output loop in RenderFrameInternal passes to
     * dequeueOutputBuffer; the loop starts at INITIAL_ATTEMPT and moves to DRAINING once it holds
     * an output buffer with draining on.
     */
    private enum MediaCodecState {
        INITIAL_ATTEMPT,
        SUBSEQUENT_ATTEMPT,
        DRAINING;
    }

    /**
     * Decides what RenderFrameInternal does when dequeueOutputBuffer reports try-again and no
     * output is held: RETRY polls again, RETURN gives ERROR, ALLOW_BUFFER returns BUFFERED while
     * no more than m_iBufferSizeInFrames frames are pending.
     */
    public enum TryAgainBehavior {
        RETRY,
        RETURN,
        ALLOW_BUFFER;
    }

    private Activity m_activity;
    /**
     * When true, after one output arrives the loop keeps dequeuing and discards older outputs, so
     * the newest decoded frame is the one shown or copied.
     */
    private boolean m_bDrain;
    private boolean m_bUseDefaultOnly;
    /**
     * Array from getInputBuffers, indexed by the ids that dequeueInputBuffer returns; filled in
     * StartH264Decoding.
     */
    private ByteBuffer[] m_inputBuffers;
    private MediaCodec m_H264Codec;
    private String m_strDecoderName;
    private SurfaceView m_svRenderTarget;
    private int m_iBufferSizeInFrames;
    private int m_iH264Profile;
    private int m_iHeight;
    /**
     * The three timeouts are in microseconds and go straight to dequeueOutputBuffer, where -1
     * waits with no limit and 0 returns at once; ValidateConfiguration rejects values below -1.
     */
    private int m_iRenderTimeoutDrainMicroseconds;
    private int m_iRenderTimeoutInitialMicroseconds;
    private int m_iRenderTimeoutSubsequentMicroseconds;
    private int m_iWidth;
    private LifetimeState m_eLifetimeState;
    /**
     * FIFO of frames given to the codec but not yet matched to an output: appended after
     * queueInputBuffer, popped once per output buffer, so its size is the number of frames held
     * inside the decoder.
     */
    private LinkedList<BufferedFrame> m_BufferedFrames;
    /**
     * Single rect covering the whole frame, built in StartH264Decoding;
     * ReadYuvPixelsFromOutputBuffer copies through it when no dirty rects are given but the plane
     * spacing differs.
     */
    private LinkedList<Rect> m_cachedListWithFullSessionRect;

    private TryAgainBehavior m_tryAgainBehavior;

    /**
     * Defaults: wait with no limit for the first output, poll without waiting afterwards, drain
     * on, buffer at most one frame, retry on try-again.
     */
    public MediaCodecH264Decoder() {
        m_svRenderTarget = null;
        m_tryAgainBehavior = TryAgainBehavior.RETRY;
        m_bDrain = true;
        m_iBufferSizeInFrames = 1;
        m_iRenderTimeoutInitialMicroseconds = -1;
        m_iRenderTimeoutSubsequentMicroseconds = 0;
        m_iRenderTimeoutDrainMicroseconds = 0;
        m_eLifetimeState = LifetimeState.NOT_STARTED;
        m_BufferedFrames = new LinkedList<>();
        m_cachedListWithFullSessionRect = new LinkedList<Rect>();
    }

    /**
     * Sizes must be set here for StartH264Decoding to succeed: it requires the given frame size to
     * match these, and ValidateConfiguration rejects the zero that the no-argument constructor
     * leaves.
     */
    public MediaCodecH264Decoder(int width, int height) {
        this();
        m_iWidth = width;
        m_iHeight = height;
    }

    /**
     * Throws IllegalStateException naming both states when the current lifecycle state is not the
     * one the caller needs.
     */
    private void CheckState(LifetimeState expectedState) {
        if (expectedState != m_eLifetimeState) {
            throw new IllegalStateException("MediaCodec - A method was called when the object was not in the expected state."
                    + "  Expected state: " + expectedState.toString()
                    + ", current state: " + m_eLifetimeState.toString());
        }
    }

    @Override
    public boolean CanDumpImagesToFile() {
        return false;
    }

    /**
     * Number of frames queued to the decoder whose output has not been taken yet; 0 if the list is
     * absent.
     */
    public int GetBufferedFramesCount() {
        if (m_BufferedFrames == null) {
            return 0;
        }
        return m_BufferedFrames.size();
    }

    public String GetDecoderName() {
        return m_strDecoderName;
    }

    @Override
    public H264ToArgbDecoder.H264DecoderType GetH264DecoderType() {
        // The mode depends only on whether SetTargetSurfaceView was given a view before start.
        return m_svRenderTarget != null ? H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_SURFACE_VIEW : H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_PIXELS;
    }

    @Override
    public int GetStride(int widthOfSurface) {
        // Rows are packed with no padding, matching the m_iWidth row length that
        // ReadYuvPixelsFromOutputBuffer uses for every plane.
        return widthOfSurface;
    }

    @Override
    public int GetYuvHeightAllignment() {
        return 32;
    }

    @Override
    public boolean H264ToArgb(byte[] h264Nalus, int nalusLength, int[] pixelBuffer, Region dirtyRects,
                              String dstColorSpace, String nativePixelFormat) {
        // This decoder produces no ARGB output: this variant reports failure and the IntBuffer
        // variant throws.
        return false;
    }

    @Override
    public boolean H264ToArgb(byte[] h264Nalus, int nalusLength, IntBuffer pixelsBuffer, Region dirtyRects,
                              String dstColorSpace, String nativePixelFormat) {
        throw new RuntimeException();
    }

    /**
     * Copies three planes (full-size Y, then two quarter-size chroma planes) from the codec buffer
     * into targetYuvPixels. In the codec buffer the planes are spaced by heightOfSurface rows; in
     * the target they are spaced by m_iHeight rows.
     */
    private void ReadYuvPixelsFromOutputBuffer(ByteBuffer outputBuffer, byte[] targetYuvPixels, Region dirtyRects, int heightOfSurface) {
        if (outputBuffer == null || targetYuvPixels == null)
            return;

        // The purpose of this method is to read the pixels from the output buffer into a byte array, having the data separated in planes.
        // The tricky part is when we want to read only dirty rectangles, we have to perform several copy operations
        // for each plane to get only the necessary pixels.
        // Note that this is not a problem when returning all the pixels.

        outputBuffer.rewind();

        // A single bulk copy works only when no dirty rects are given and the codec height equals
        // the frame height, because only then do source and target planes start at the same
        // offsets. Otherwise each plane is copied rect by rect, using the full-frame rect when
        // dirtyRects is null.
        if (dirtyRects != null || heightOfSurface != m_iHeight) {

            // Read the Y plane from the output buffer
            List<Rect> listDirtyRect = dirtyRects == null ? m_cachedListWithFullSessionRect : dirtyRects.GetRectList();
            for (Rect rectDirty : listDirtyRect) {
                // Y rows are m_iWidth bytes in both buffers and Y starts at 0 in both, so one
                // offset serves source and target; e.g. width 640 with rows 16 to 48 copies 32*640
                // = 20480 bytes from offset 10240.
                int iOffsetDst = rectDirty.top * m_iWidth;
                outputBuffer.position(iOffsetDst);
                outputBuffer.get(targetYuvPixels, iOffsetDst, (rectDirty.bottom - rectDirty.top) * m_iWidth);
            }

            // Read the U plane from the output buffer
            int iBaseOffsetSrc = m_iWidth * heightOfSurface;
            // Source chroma starts after a Y plane of heightOfSurface rows, target chroma after
            // m_iHeight rows; e.g. 640x480 with a 496-row codec buffer puts source U at 317440 and
            // target U at 307200.
            int iBaseOffsetDst = m_iWidth * m_iHeight;
            for (Rect rectDirty : listDirtyRect) {
                // A chroma plane has half the rows and half the width, so luma row top maps to
                // (top/2)*(width/2) = top*width/4. For width 640 and rows 16 to 48 that is offset
                // 2560, and 32*640/4 = 5120 bytes are copied.
                int iOffsetDst = rectDirty.top * m_iWidth / 4;
                outputBuffer.position(iBaseOffsetSrc + iOffsetDst);
                outputBuffer.get(targetYuvPixels, iBaseOffsetDst + iOffsetDst, (rectDirty.bottom - rectDirty.top) * m_iWidth / 4);
            }

            // Read the V plane from the output buffer
            iBaseOffsetSrc = iBaseOffsetSrc + m_iWidth * heightOfSurface / 4;
            // In each buffer, V starts right after U, and U is a quarter the size of that buffer's
            // Y plane.
            iBaseOffsetDst = iBaseOffsetDst + m_iWidth * m_iHeight / 4;
            for (Rect rectDirty : listDirtyRect) {
                int iOffsetDst = rectDirty.top * m_iWidth / 4;
                outputBuffer.position(iBaseOffsetSrc + iOffsetDst);
                outputBuffer.get(targetYuvPixels, iBaseOffsetDst + iOffsetDst, (rectDirty.bottom - rectDirty.top) * m_iWidth / 4);
            }
        } else {
            // Both buffers share one layout, so the whole frame of height*width*3/2 bytes is
            // copied in one call.
            outputBuffer.get(targetYuvPixels, 0, heightOfSurface * m_iWidth * 3 / 2);
        }
    }

    /**
     * Queues one frame's NALUs, then dequeues output until it has a frame to use or must return.
     * Returns RENDERED after copying pixels or sending the frame to the surface, BUFFERED when the
     * frame stays inside the decoder, or ERROR. Because of buffering, the output used can belong
     * to an earlier call.
     */
    private H264ToArgbDecoder.RenderResult RenderFrameInternal(byte[] h264Nalus, int nalusLength, byte[] targetYuvPixels, ValueHolder<Region> refOutDirtyRects, Region dirtyRects) {
        if (refOutDirtyRects != null) {
            // Initialize this parameter to null to indicate that if we return without changing it,
            // no pixels have been rendered.
            refOutDirtyRects.setValue(null);
        }

        // Rendering needs a started codec; otherwise this throws.
        CheckState(LifetimeState.STARTED);

        // Validate the byte array containing the H264
        if (h264Nalus == null || nalusLength <= 0 || h264Nalus.length < nalusLength) {
            LogHelper.logError(17179869184L, "MediaCodec RenderFrame() - Invalid H264 NALUs");
            // NOTE: We do not return on the error above.
        }

        // Get a pointer to the buffer into which we will copy the H264 NALUs
        int buffId = m_H264Codec.dequeueInputBuffer(-1);
        LogHelper.logDebug(17179869184L, "MediaCodec - dequeueInputBuffer returned " + buffId);
        // With timeout -1 the call waits for a free input buffer; a try-again result still ends
        // the call with ERROR before anything is queued.
        if (buffId == MediaCodec.INFO_TRY_AGAIN_LATER) {
            LogHelper.logError(17179869184L, "MediaCodec - dequeueInputBuffer() failed");
            return H264ToArgbDecoder.RenderResult.ERROR;
        }

        // Copy the H264 NALUs into the buffer.
        ByteBuffer inputBuffer = m_inputBuffers[buffId];
        inputBuffer.put(h264Nalus, 0, nalusLength);
        // Rewinding resets the position to 0, so the next put into this input buffer index starts
        // at the beginning; queueInputBuffer gets offset 0 and the size explicitly, with
        // presentation time and flags both 0.
        m_inputBuffers[buffId].rewind();

        // Queue the H264 NALUs for decoding.
        m_H264Codec.queueInputBuffer(buffId, 0, nalusLength, 0, 0);
        LogHelper.logDebug(17179869184L, "MediaCodec - queueInputBuffer returned");
        // Added after queuing, so the FIFO holds exactly the frames the codec has been given; the
        // output loop pops one entry per output buffer.
        m_BufferedFrames.add(new BufferedFrame(dirtyRects));

        // We will need this info to resume execution after the loop.
        BufferedFrame bufferedFrameLastRendered = null;

        // Output buffer kept from an earlier iteration while draining, or -1 when none is held;
        // when the codec runs dry, this is the buffer used.
        int iLastOutputBuffIdPreviousIteration = -1;

        MediaCodecState eState = MediaCodecState.INITIAL_ATTEMPT;
        int iOutputBuffId = -1;
        // Byte size of the newest dequeued output, taken from BufferInfo; checked before pixels
        // are copied.
        int length = 0;

        while (true) {

            int timeout;

            // While the pending frames fit in the buffer size, polling with timeout 0 lets the
            // call return BUFFERED instead of waiting. E.g. with size 1, the first call has 1
            // pending frame and returns at once; the second has 2 and waits with the state
            // timeout.
            if (m_tryAgainBehavior == TryAgainBehavior.ALLOW_BUFFER && m_BufferedFrames.size() <= m_iBufferSizeInFrames) {

                // When this block is executed it means that the frame is going to be buffered, so dequeueOutputBuffer()
                // is called with a timeout of 0.

                timeout = 0;
                LogHelper.logVerbose(17179869184L, "MediaCodec - calling dequeueOutputBuffer() (buffering) - timeout " + timeout + " microseconds");
            } else {

                switch (eState) {

                    case INITIAL_ATTEMPT:
                        timeout = m_iRenderTimeoutInitialMicroseconds;
                        LogHelper.logVerbose(17179869184L, "MediaCodec - calling dequeueOutputBuffer() (initial attemp) - timeout " + timeout + " microseconds");
                        break;
                    case SUBSEQUENT_ATTEMPT:
                        timeout = m_iRenderTimeoutSubsequentMicroseconds;
                        LogHelper.logVerbose(17179869184L, "MediaCodec - calling dequeueOutputBuffer() (subsequent attempt) - timeout " + timeout + " microseconds");
                        break;
                    case DRAINING:
                        timeout = m_iRenderTimeoutDrainMicroseconds;
                        LogHelper.logVerbose(17179869184L, "MediaCodec - calling to dequeueOutputBuffer() (draining) - timeout " + timeout + " microseconds");
                        break;
                    default:
                        timeout = 0;
                        break;
                }
            }

            // A fresh BufferInfo for each dequeue receives the size of the buffer returned.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            iOutputBuffId = m_H264Codec.dequeueOutputBuffer(bufferInfo, timeout);
            String strBuffIdDescription = MediaCodecHelpers.DequeueOutputBufferResultAsString(iOutputBuffId);
            LogHelper.logDebug(17179869184L, "MediaCodec - dequeueOutputBuffer() returned " + iOutputBuffId + " " + strBuffIdDescription);

            // Outputs come back in input order, so this buffer is paired with the oldest pending
            // frame and its dirty rects.
            if (iOutputBuffId >= 0) {

                // Take the frame that corresponds to this output buffer.
                bufferedFrameLastRendered = m_BufferedFrames.remove();

                if (eState == MediaCodecState.INITIAL_ATTEMPT) {
                    eState = MediaCodecState.SUBSEQUENT_ATTEMPT;
                }

                // If the index from the previous loop iteration was valid, then call releaseOutputBuffer() with
                // "false" to indicate that this frame will be discarded.  This is important when the buffer is being
                // drained.
                length = bufferInfo.size;
                if (iLastOutputBuffIdPreviousIteration >= 0) {
                    m_H264Codec.releaseOutputBuffer(iLastOutputBuffIdPreviousIteration, false);
                    LogHelper.logInfo(17179869184L, "MediaCodec - releaseOutputBuffer returned (not displaying frame)");
                } else if (!m_bDrain) {
                    // Without draining, the first output is used at once.
                    break;
                } else {
                    // With draining, the loop keeps this output and looks for a newer one using
                    // the drain timeout.
                    eState = MediaCodecState.DRAINING;
                }

                iLastOutputBuffIdPreviousIteration = iOutputBuffId;
                continue;
            }

            // INFO_TRY_AGAIN_LATER means no output arrived within the timeout.
            if (iOutputBuffId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (iLastOutputBuffIdPreviousIteration < 0) {

                    if (m_tryAgainBehavior == TryAgainBehavior.RETURN) {
                        LogHelper.logInfo(17179869184L, "MediaCodec - returning");
                        return H264ToArgbDecoder.RenderResult.ERROR;
                    } else if (m_tryAgainBehavior == TryAgainBehavior.RETRY) {
                        LogHelper.logDebug(17179869184L, "MediaCodec - retrying");
                        continue;
                    }

                    // Reached only for ALLOW_BUFFER; once more frames are pending than the buffer
                    // size allows, the loop keeps waiting instead of buffering another.
                    if (m_BufferedFrames.size() > m_iBufferSizeInFrames) {
                        LogHelper.logDebug(17179869184L, "MediaCodec - decoder buffer is already full, retrying");
                        continue;
                    }

                    LogHelper.logInfo(17179869184L, "MediaCodec - frame is in decoder buffer, returning.  Frames now in decoder buffer: " + m_BufferedFrames.size());
                    return H264ToArgbDecoder.RenderResult.BUFFERED;
                }

                // The codec has no newer output, so the held buffer is rendered; its length and
                // frame were recorded when it was dequeued.
                iOutputBuffId = iLastOutputBuffIdPreviousIteration;
                break;
            }

            // Other negative results, such as format or buffer-set changes, are skipped and
            // polling continues.
            continue;
        }

        // We have an available output buffer.  Render it to the surface.

        boolean fRenderedOk = true;

        // Pixels are copied only in pixel mode; in surface mode, the release below displays the
        // frame.
        if (m_svRenderTarget == null) {
            boolean validYuvImageSize;
            // Validate the output buffer size.
            validYuvImageSize = length >= m_iWidth * m_iHeight * 3 / 2;
            // A full frame needs width*height*3/2 bytes; e.g. 640x480 needs at least 460800.
            if (!validYuvImageSize) {
                LogHelper.logError(17179869184L, "Unexpected size of Yuv image.  Size " + length + " is less than the minimum expected size " + (m_iWidth * m_iHeight * 3 / 2));
                fRenderedOk = false;
            }

            // A whole number of rows is needed to derive the codec's plane height below.
            if (fRenderedOk && length % m_iWidth != 0) {
                fRenderedOk = false;
                LogHelper.logError(17179869184L, "Unexpected size of Yuv image.  Size " + length + " is not a multiple of the width " + m_iWidth);
            }

            // Get the YUV pixels
            if (fRenderedOk) {
                // The buffer holds height*width*3/2 bytes, so height = length*2/3/width; e.g.
                // 476160 bytes at width 640 gives 496 rows, more than 480 when the codec pads.
                int yuvFrameHeight = length * 2 / 3 / m_iWidth;
                m_H264Codec.getOutputBuffers()[iOutputBuffId].rewind();
                long nanoTime = System.nanoTime();

                ReadYuvPixelsFromOutputBuffer(m_H264Codec.getOutputBuffers()[iOutputBuffId], targetYuvPixels, bufferedFrameLastRendered.DirtyRects, yuvFrameHeight);
                LogHelper.logVerbose(17179869184L, "Time to get the YUV pixels: " + (System.nanoTime() - nanoTime) + " nanoseconds.");
            }
        }

        // Always released, even after a size error, so the codec gets its buffer back; true
        // renders it to the surface only when one was configured.
        m_H264Codec.releaseOutputBuffer(iOutputBuffId, m_svRenderTarget != null);
        LogHelper.logInfo(17179869184L, "MediaCodec - releaseOutputBuffer returned");

        if (fRenderedOk) {
            if (refOutDirtyRects != null) {
                // The caller gets the dirty rects sent with the frame decoded here, which may come
                // from an earlier call.
                refOutDirtyRects.setValue(bufferedFrameLastRendered.DirtyRects);
            }
            return H264ToArgbDecoder.RenderResult.RENDERED;
        } else {
            return H264ToArgbDecoder.RenderResult.ERROR;
        }
    }

    @Override
    public H264ToArgbDecoder.RenderResult H264ToYuv(
            byte[] h264Nalus,
            int nalusLength,
            byte[] targetYuvPixels,
            Region dirtyRects,
            ValueHolder<Region> refOutDirtyRects,
            String strExpectedBuffer,
            IH264ToYuvDecoder.DecodingDetails decodingYuvPixelsDetails) {
        LogHelper.logInfo(17179869184L, "MediaCodec RenderFrameToPixels() - top");
        LogHelper.logDebug(17179869184L, "MediaCodec RenderFrame() -  dirty rects: " + (dirtyRects == null ? "(null)" : dirtyRects.toStringDetails(true)));

        // If a target SurfaceView was provided, it means that we only want the decoded image
        // to be rendered to this target. So we don't return any pixel data.
        if (m_svRenderTarget != null) {
            LogHelper.logError(17179869184L, "MediaCodec - RenderFrameToPixels cannot be called if a target SurfaceView was provided");
            return H264ToArgbDecoder.RenderResult.ERROR;
        }

        // Since there is no target surface, we validate the memory chunk where the YUV pixels are going to be written.
        if (targetYuvPixels == null || targetYuvPixels.length < m_iWidth * m_iHeight * 3 / 2) {
            // The array must hold a full frame of width*height*3/2 bytes; e.g. 1280x720 needs
            // 1382400.
            LogHelper.logError(17179869184L, "MediaCodec - The YUV image array is invalid");
            return H264ToArgbDecoder.RenderResult.ERROR;
        }

        // Render output to pixels.
        return RenderFrameInternal(h264Nalus, nalusLength, targetYuvPixels, refOutDirtyRects, dirtyRects);
    }

    @Override
    public H264ToArgbDecoder.RenderResult H264ToYuv(
            byte[] h264Nalus,
            int nalusLength,
            ByteBuffer targetYuvBuffer,
            Region dirtyRects,
            ValueHolder<Region> refOutDirtyRects,
            String strExpectedBuffer,
            IH264ToYuvDecoder.DecodingDetails decodingYuvPixelsDetails) {
        throw new RuntimeException();
    }

    /**
     * Surface-mode render: passes no pixel array or dirty rects, so only the release with render
     * set to true in RenderFrameInternal shows the frame.
     */
    public H264ToArgbDecoder.RenderResult RenderFrameToSurface(byte[] h264Nalus, int nalusLength) {
        LogHelper.logInfo(17179869184L, "MediaCodec RenderFrameToSurface() - top");

        // If no target SurfaceView was provided, this method is not allowed to be called.
        if (m_svRenderTarget == null) {
            LogHelper.logError(17179869184L, "MediaCodec - RenderFrameToSurface can only be called if a target SurfaceView was provided");
            return H264ToArgbDecoder.RenderResult.ERROR;
        }

        return RenderFrameInternal(h264Nalus, nalusLength, null, null, null);
    }

    @Override
    public boolean SetCsc(IYuvToArgbColorSpaceConverter converter) {
        return false;
    }

    /**
     * Every setter may only be called before StartH264Decoding; afterwards CheckState throws.
     */
    public void SetActivity(Activity activity) {
        CheckState(LifetimeState.NOT_STARTED);
        m_activity = activity;
    }

    public void SetBufferSizeInFrames(int iBufferSizeInFrames) {
        CheckState(LifetimeState.NOT_STARTED);
        m_iBufferSizeInFrames = iBufferSizeInFrames;
    }

    public void SetDecoderH264ProfileSupport(int iMediaCodecAvcProfile) {
        CheckState(LifetimeState.NOT_STARTED);
        m_iH264Profile = iMediaCodecAvcProfile;
    }

    /**
     * Passed to MediaCodec.createByCodecName at start; when left null,
     * SupportsH264DecodingOnThisDevice sets it to the first supporting codec.
     */
    public void SetDecoderName(String strDecoderName) {
        CheckState(LifetimeState.NOT_STARTED);
        m_strDecoderName = strDecoderName;
    }

    /**
     * When true and no name is set, SupportsH264DecodingOnThisDevice tests only the first codec
     * name it iterates.
     */
    public void SetDecoderNameUseDefaultOnly(boolean bUseDefaultOnly) {
        CheckState(LifetimeState.NOT_STARTED);
        m_bUseDefaultOnly = bUseDefaultOnly;
    }

    public void SetDrainBuffer(boolean fDrainBuffer) {
        CheckState(LifetimeState.NOT_STARTED);
        m_bDrain = fDrainBuffer;
    }

    public void SetRenderTimeoutDrainMicroseconds(int iRenderTimeoutDrainMicroseconds) {
        CheckState(LifetimeState.NOT_STARTED);
        m_iRenderTimeoutDrainMicroseconds = iRenderTimeoutDrainMicroseconds;
    }

    public void SetRenderTimeoutInitialMicroseconds(int iRenderTimeoutInitialMicroseconds) {
        CheckState(LifetimeState.NOT_STARTED);
        m_iRenderTimeoutInitialMicroseconds = iRenderTimeoutInitialMicroseconds;
    }

    public void SetRenderTimeoutSubsequentMicroseconds(int iRenderTimeoutSubsequentMicroseconds) {
        CheckState(LifetimeState.NOT_STARTED);
        m_iRenderTimeoutSubsequentMicroseconds = iRenderTimeoutSubsequentMicroseconds;
    }

    /**
     * Must be set before start, because configure binds the codec to this view's surface and the
     * mode cannot change later.
     */
    public void SetTargetSurfaceView(SurfaceView svRenderTarget) {
        CheckState(LifetimeState.NOT_STARTED);
        m_svRenderTarget = svRenderTarget;
    }

    public void SetTryAgainBehvieor(TryAgainBehavior tryAgainBehavior) {
        CheckState(LifetimeState.NOT_STARTED);
        m_tryAgainBehavior = tryAgainBehavior;
    }

    /**
     * Checks the requested size and the configuration, creates and configures the codec, then
     * caches its input buffers. The state moves to STARTED only after every step succeeds, so any
     * early false leaves the instance configurable.
     */
    @Override
    public boolean StartH264Decoding(int iFrameWidth, int iFrameHeight) {
        LogHelper.logInfo(17179869184L, "MediaCodec StartH264Decoding() - top");

        CheckState(LifetimeState.NOT_STARTED);

        // First, lets validate that the decoder's dimensions are the same as the ones of the current frame.
        if (iFrameWidth != m_iWidth || iFrameHeight != m_iHeight) {
            LogHelper.logError(17179869184L, "MediaCodec - image size passed to Start method (" + iFrameWidth + "x" + iFrameHeight
                    + ") is not the same as this decoder instance's image size (" + m_iWidth + "x" + m_iHeight + ")");
            return false;
        }

        if (!ValidateConfiguration()) {
            return false;
        }

        // Cache a rect covering the whole session, used when no dirty rects are given.
        m_cachedListWithFullSessionRect.clear();
        m_cachedListWithFullSessionRect.add(new Rect(0, 0, m_iWidth, m_iHeight));

        // Create the MediaCodec/real decoder instance
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, "video/avc");
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, m_iWidth);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, m_iHeight);
        // Any Throwable from creation is logged and reported as false, leaving the state
        // NOT_STARTED so settings can be changed and start tried again.
        try {
            m_H264Codec = MediaCodec.createByCodecName(m_strDecoderName);
        } catch (Throwable ex) {
            LogHelper.logInfoThrowable(17179869184L, "MediaCodec - The codec \"" + m_strDecoderName + "\" could not be created.", ex );
            return false;
        }
        if (m_H264Codec == null) {
            return false;
        }

        // Configure the MediaCodec instance.
        if (m_svRenderTarget != null) {
            // With a surface, decoded frames go to it; with null, the output buffers hold readable
            // YUV bytes.
            m_H264Codec.configure(mediaFormat, m_svRenderTarget.getHolder().getSurface(), null, 0);
        } else {
            m_H264Codec.configure(mediaFormat, null, null, 0);
        }
        m_H264Codec.start();

        // Cache the input buffer.
        m_inputBuffers = m_H264Codec.getInputBuffers();

        // Update the internal state
        m_eLifetimeState = LifetimeState.STARTED;

        return true;
    }

    /**
     * Valid only while started; after release the state is STOPPED and the instance cannot start
     * again.
     */
    @Override
    public void StopH264Decoding() {
        LogHelper.logInfo(17179869184L, "MediaCodec StopH264Decoding() - top");
        CheckState(LifetimeState.STARTED);
        m_H264Codec.stop();
        m_H264Codec.release();
        m_H264Codec = null;
        m_eLifetimeState = LifetimeState.STOPPED;
    }

    /**
     * Reports whether a decoder can handle the profile and size. As a side effect it picks
     * m_strDecoderName when none was set, which StartH264Decoding then uses. Diagnostic messages
     * are added only when the caller passes a list.
     */
    @Override
    public boolean SupportsH264DecodingOnThisDevice(int iH264Profile, int iFrameWidth, int iFrameHeight, List<String> listDiagnosticMessages) {
        Map<String, Integer> codecIndexByName = MediaCodecHelpers.codecIndexByName;

        if (codecIndexByName.isEmpty()) {
            if (listDiagnosticMessages != null) {
                listDiagnosticMessages.add("MediaCodec: There are no MediaCodec codecs on this platform");
            }
            return false;
        }

        String strDiagnosticMessage = null;
        // A holder exists only when a list is given, so every later read of it is guarded by the
        // list check.
        ValueHolder<String> refDiagnosticMessage = listDiagnosticMessages != null ? new ValueHolder<String>() : null;

        if (m_strDecoderName != null) {
            if (MediaCodecHelpers.DecoderSupports(m_strDecoderName, iH264Profile, iFrameWidth, iFrameHeight, m_activity, refDiagnosticMessage)) {
                return true;
            }

            if (listDiagnosticMessages != null && refDiagnosticMessage.getValue() != null) {
                strDiagnosticMessage = "MediaCodec: " + refDiagnosticMessage.getValue();
                listDiagnosticMessages.add(strDiagnosticMessage);
            }

            return false;
        } else {
            // If the decoder name is not set, we use the first decoder that supports the required profile.
            String strFirstDecoderForH264 = null;
            // Codecs are tried in the map's iteration order.
            for (String strCurrentDecoderName : codecIndexByName.keySet()) {
                // After one candidate has failed, default-only mode stops and returns false
                // without adding the summary message below.
                if (m_bUseDefaultOnly && strFirstDecoderForH264 != null) {
                    // Only the default decoder is needed.
                    return false;
                }

                // Cleared so a message from the previous candidate is not added again.
                if (refDiagnosticMessage != null) {
                    refDiagnosticMessage.setValue(null);
                }

                if (MediaCodecHelpers.DecoderSupports(strCurrentDecoderName, iH264Profile, iFrameWidth, iFrameHeight, m_activity, refDiagnosticMessage)) {
                    m_strDecoderName = strCurrentDecoderName;
                    return true;
                }

                if (listDiagnosticMessages != null && refDiagnosticMessage.getValue() != null) {
                    listDiagnosticMessages.add(refDiagnosticMessage.getValue());
                }

                strFirstDecoderForH264 = strCurrentDecoderName;
            }

            if (listDiagnosticMessages != null) {
                listDiagnosticMessages.add("MediaCodec: No decoders that support the required H264 profile at " + iFrameWidth + "x" + iFrameHeight);
            }

            return false;
        }
    }

    /**
     * Checks setter values at start and logs the first one found out of range.
     */
    private boolean ValidateConfiguration() {
        // Width and height must be positive and even because the chroma planes halve both.
        if (m_iWidth <= 0 || m_iWidth % 2 != 0) {
            LogHelper.logError(17179869184L, "MediaCodec - Invalid width");
            return false;
        }

        if (m_iHeight <= 0 || m_iHeight % 2 != 0) {
            LogHelper.logError(17179869184L, "MediaCodec - Invalid height");
            return false;
        }

        // A negative size is never valid, and ALLOW_BUFFER also needs room for at least one frame.
        if (m_iBufferSizeInFrames < 0 || m_tryAgainBehavior == TryAgainBehavior.ALLOW_BUFFER && m_iBufferSizeInFrames == 0) {
            LogHelper.logError(17179869184L, "MediaCodec - Invalid buffer size");
            return false;
        }

        // -1 is the lowest value allowed because dequeueOutputBuffer treats it as waiting with no
        // limit.
        if (m_iRenderTimeoutInitialMicroseconds < -1) {
            LogHelper.logError(17179869184L, "MediaCodec - Invalid initial render timeout");
            return false;
        }

        if (m_iRenderTimeoutSubsequentMicroseconds < -1) {
            LogHelper.logError(17179869184L, "MediaCodec - Invalid subsequent render timeout");
            return false;
        }

        if (m_iRenderTimeoutDrainMicroseconds < -1) {
            LogHelper.logError(17179869184L, "MediaCodec - Invalid drain render timeout");
            return false;
        }

        return true;
    }
}
