/*
 * Wraps one MediaCodec decoder, created by the name DeviceCapabilityManager reports, behind
 * IMediaCodecWrapper. Most methods forward directly to the codec. getInputBuffer and reset need
 * API level LOLLIPOP; on older devices they log an error and return null or false without touching
 * the codec. Callers must follow MediaCodec's state order: configure, then start, then queue input
 * and dequeue/release output buffers, and release at the end.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecH264Decoder implements IMediaCodecWrapper {
    private static final String TAG = "MediaCodecH264Decoder";
    /**
     * Assigned only in the constructor and non-null for every constructed instance.
     */
    private MediaCodec mDecoder;

    public MediaCodecH264Decoder() {
        try {
            // If creation throws IOException the error is logged and rethrown unchecked, so no
            // instance without a decoder is ever returned.
            String decoderName = DeviceCapabilityManager.getDecoderName();
            // The log marks the codec hardware or software according to
            // DeviceCapabilityManager.isHardwareDecoder.
            RTOPLogger.i(TAG, "Creating decoder = " + decoderName
                    + ", type = " + (DeviceCapabilityManager.isHardwareDecoder(decoderName) ? "hardware": "software"));
            mDecoder = MediaCodec.createByCodecName(decoderName);
        } catch (IOException e) {
            RTOPLogger.e(TAG, "Could not create decoder", e);
            throw new IllegalStateException("Could not create decoder", e);
        }
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // When surface is non-null, output buffers released with render=true are drawn onto it
        // instead of being read as bytes.
        mDecoder.configure(format, surface, crypto, flags);
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        // Returns a buffer index, or a negative value if none frees up within timeoutUs. 0 returns
        // at once and a negative timeout waits indefinitely.
        return mDecoder.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timeoutUs) {
        // Negative results also signal events, such as an output format change, after which
        // getOutputFormat gives the new format.
        return mDecoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        // Below LOLLIPOP the buffer is not fetched and null comes back, so callers must check for
        // null before writing input.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mDecoder.getInputBuffer(index);
        } else {
            RTOPLogger.e(TAG, "SDK version should be " + Build.VERSION_CODES.LOLLIPOP
                    + " or greater");
            return null;
        }
    }

    @Override
    public MediaFormat getOutputFormat() {
        return mDecoder.getOutputFormat();
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        mDecoder.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public void release() {
        // After release the codec can't be used, so no other method of this wrapper may be called.
        mDecoder.release();
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        mDecoder.releaseOutputBuffer(index, render);
    }

    @Override
    public boolean reset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // reset returns the codec to the uninitialized state, so configure and start must be
            // called again before decoding.
            mDecoder.reset();
            return true;
        } else {
            RTOPLogger.e(TAG, "SDK version should be " + Build.VERSION_CODES.LOLLIPOP
                    + " or greater");
            return false;
        }
    }

    @Override
    public void start() {
        mDecoder.start();
    }
}
