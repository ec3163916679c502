/*
 * Decoding runs on two threads. The caller's thread queues encoded buffers through
 * putEncodedBuffer, and a dedicated output thread releases decoded frames to the surface. The
 * codec, the state and the running flag are volatile because both threads read them. startDecoder
 * must come first; until it succeeds, input only sets the NOT_CREATED state. stopDecoder ends the
 * output thread and waits for it before releasing the codec, then reports the stop.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Decodes the overlay's H.264 access units onto the renderer's surface: each buffer is queued
 * to the codec as it arrives, and an output thread releases decoded frames to the surface and
 * reports size changes and the stop to the callback.
 */
class H264Decoder implements IDecoder {
    private static final String TAG = "H264Decoder";
    /**
     * Both timeouts are in microseconds: 10000 means each dequeue waits at most 10 ms.
     */
    private static final long INPUT_TIMEOUT_US = 10000;
    private static final long OUTPUT_TIMEOUT_US = 10000;

    private final IMediaCodecFactory mCodecFactory;
    private final int mWidth;
    private final int mHeight;
    private final H264DecoderCallback mCallback;
    private final Surface mSurface;
    private volatile IMediaCodecWrapper mCodec;
    /**
     * Stays NOT_CREATED until startDecoder succeeds.
     */
    private volatile DecoderState mState = DecoderState.DECODER_ERROR_NOT_CREATED;
    private volatile boolean mRunning;
    private Thread mOutputThread;

    H264Decoder(IMediaCodecFactory codecFactory, int width, int height, H264DecoderCallback callback, Surface surface) {
        mCodecFactory = codecFactory;
        mWidth = width;
        mHeight = height;
        mCallback = callback;
        mSurface = surface;
    }

    @Override
    public DecoderState getDecoderState() {
        return mState;
    }

    @Override
    public void startDecoder() {
        try {
            IMediaCodecWrapper codec = mCodecFactory.createMediaCodecH264Decoder();
            codec.configure(MediaFormat.createVideoFormat("video/avc", mWidth, mHeight), mSurface, null, 0);
            codec.start();
            // The codec is published only after configure and start succeed, so neither thread
            // ever sees a half-set-up codec.
            mCodec = codec;
            mState = DecoderState.DECODER_I_FRAME_REQUIRED;
            // Set before the thread starts so that the drain loop does not exit on its first
            // check.
            mRunning = true;
            mOutputThread = new Thread(this::drainOutput, TAG);
            mOutputThread.start();
        } catch (RuntimeException e) {
            RTOPLogger.e(TAG, "Could not start the decoder", e);
            mState = DecoderState.DECODER_ERROR_UNEXPECTED;
        }
    }

    @Override
    public void putEncodedBuffer(VideoBuffer encodedBuffer) {
        IMediaCodecWrapper codec = mCodec;
        if (codec == null) {
            mState = DecoderState.DECODER_ERROR_NOT_CREATED;
            return;
        }
        try {
            int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index < 0) {
                // No input buffer freed up within 10 ms, so this buffer is not queued, and the
                // caller sees TRY_AGAIN.
                mState = DecoderState.DECODER_DECODING_TRY_AGAIN;
                return;
            }
            byte[] data = encodedBuffer.getBuffer();
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(data, 0, Math.min(data.length, input.remaining()));
            // The size queued is the buffer's position after the copy, which is the number of
            // bytes actually copied.
            codec.queueInputBuffer(index, 0, input.position(), encodedBuffer.getPresentationTime(), 0);
            mState = DecoderState.DECODER_DECODING;
        } catch (RuntimeException e) {
            RTOPLogger.e(TAG, "Could not queue a buffer", e);
            mState = DecoderState.DECODER_ERROR_UNEXPECTED;
        }
    }

    @Override
    public void stopDecoder() {
        // Cleared first so the drain loop exits after at most one 10 ms output wait; the join
        // keeps the codec from being released while that thread is still using it.
        mRunning = false;
        Thread outputThread = mOutputThread;
        if (outputThread != null) {
            try {
                outputThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        IMediaCodecWrapper codec = mCodec;
        // Cleared before release so that a later putEncodedBuffer finds no codec and sets
        // NOT_CREATED.
        mCodec = null;
        if (codec != null) {
            codec.release();
        }
        mState = DecoderState.DECODER_STOPPED;
        mCallback.handleDecoderStopped();
    }

    private void drainOutput() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (mRunning) {
            IMediaCodecWrapper codec = mCodec;
            if (codec == null) {
                return;
            }
            try {
                int index = codec.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US);
                // Reports the decoded width and height to the callback.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    mCallback.handleDecoderFormatChange(format.getInteger(MediaFormat.KEY_WIDTH),
                            format.getInteger(MediaFormat.KEY_HEIGHT));
                } else if (index >= 0) {
                    // Passing true renders the frame to the configured surface.
                    codec.releaseOutputBuffer(index, true);
                    mState = DecoderState.DECODER_SUCCESS;
                }
            } catch (RuntimeException e) {
                RTOPLogger.e(TAG, "Decoder output failed", e);
                mState = DecoderState.DECODER_ERROR_UNEXPECTED;
                // An output error ends this thread while mRunning stays true, and it is left for
                // stopDecoder to clean up.
                return;
            }
        }
    }
}
