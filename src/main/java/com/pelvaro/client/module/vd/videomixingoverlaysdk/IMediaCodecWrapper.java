/*
 * Puts MediaCodec-style decoding calls behind an interface: a caller configures and starts the
 * codec, then moves input and output buffers by the integer indexes the dequeue calls return, in
 * the order MediaCodec itself requires.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

public interface IMediaCodecWrapper {
    void configure(MediaFormat mediaFormat, Surface identifier, MediaCrypto mediaCrypto, int i);

    void start();

    int dequeueInputBuffer(long timoutUs);

    ByteBuffer getInputBuffer(int index);

    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    void releaseOutputBuffer(int index, boolean render);

    int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timoutUs);

    void release();

    boolean reset();

    MediaFormat getOutputFormat();
}
