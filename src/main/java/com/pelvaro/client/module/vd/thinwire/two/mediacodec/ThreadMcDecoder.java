/*
 * Decodes H.264 NAL units with a MediaCodec AVC decoder that renders to a Surface, on its own
 * looper thread. The constructor configures and starts the codec, then starts a thread that
 * creates a Handler and blocks until that Handler exists. A caller passes a Message whose obj is
 * an H264Nalu to requestNaluDecoding, which clears m_frameAvailable, then calls waitforH264Frame,
 * which blocks until the decoder thread has rendered an output buffer and set the flag again.
 * m_mclock guards the flag and both conditions, and the decoded size reaches the caller through
 * the shared AtomicReference. stopDecoding ends the looper and releaseMediaCodecResources stops
 * and frees the codec.
 */
package com.pelvaro.client.module.vd.thinwire.two.mediacodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.logging2.Logger2;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class ThreadMcDecoder {

    private static final String TAG = "ThreadMcDecoder";


    /**
     * Fetched once after start(); indexed by the ids that dequeueInputBuffer returns.
     */
    private final ByteBuffer[] m_inputBuffers;
    private final MediaCodec m_mediaCodec;
    /**
     * Set by the decoder thread after a frame is rendered and cleared by requestNaluDecoding; read
     * and written only while holding m_mclock.
     */
    private boolean m_frameAvailable;
    private final Lock m_mclock = new ReentrantLock();
    private final Condition m_frameReady = m_mclock.newCondition();
    private final Condition m_handlerReady = m_mclock.newCondition();
    /**
     * Owned by the caller; replaced with the decoder's width and height whenever the output format
     * changes.
     */
    private final AtomicReference<ViewportInfo.ImmutableDimension> m_outputSize;
    private File m_dirDump = null;
    /**
     * Counts queued NALUs: it names dump files (NALU-0, NALU-1, ...) and is the presentation
     * timestamp given to queueInputBuffer.
     */
    private int m_frameIndex;
    private Thread m_thread;

    /**
     * A Runnable whose result another thread can block on; used to hand the looper thread's
     * Handler back to the constructor.
     */
    private interface IAsyncResult<T> extends Runnable {
        T get() throws InterruptedException;
    }

    private Handler m_handler;
    /**
     * Reused on every dequeueOutputBuffer call, which only the decoder thread makes.
     */
    private final MediaCodec.BufferInfo m_bufferInfo = new MediaCodec.BufferInfo();

    public ThreadMcDecoder(String codecName, int width, int height, Surface surface, AtomicReference<ViewportInfo.ImmutableDimension> m_outputSize) throws IOException, InterruptedException {
        m_mediaCodec = MediaCodec.createByCodecName(codecName);
        m_mediaCodec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), surface, null, 0); //VIDEO DECODER with NULL crypto, and flags 0 = decoding mode
        m_mediaCodec.start();
        m_inputBuffers = m_mediaCodec.getInputBuffers();
        this.m_outputSize = m_outputSize;
        IAsyncResult<Handler> result = new IAsyncResult<Handler>() {
            private volatile Handler m_result;

            @Override
            public void run() {
                // Creating the Handler under the lock means the signal cannot fall between get()'s
                // null check and its await.
                m_mclock.lock();
                try {
                    // prepare() must come first because the no-argument Handler binds to the
                    // current thread's Looper.
                    Looper.prepare();
                    m_result = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            handle264Nalu(msg);
                        }
                    };
                    m_handlerReady.signal();
                } finally {
                    m_mclock.unlock();
                }
                // Runs outside the lock and dispatches messages to handle264Nalu until
                // stopDecoding quits the looper.
                Looper.loop();
            }

            @Override
            public Handler get() throws InterruptedException {
                m_mclock.lock();
                try {
                    // The loop covers spurious wakeups and the case where run() has not yet
                    // created the Handler.
                    while (m_result == null) {
                        m_handlerReady.await();
                    }
                    return m_result;
                } finally {
                    m_mclock.unlock();
                }
            }
        };
        // Prepare the NALU dump folder when one is configured
        if (ReceiverConfigManager.getSettings().getDumpH264Nalus() != null) {

            LogHelper.logInfo(1L, "NALUs' dump folder " + ReceiverConfigManager.getSettings().getDumpH264Nalus());
            String dumpFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
            dumpFolder = ReceiverConfigManager.getSettings().getDumpH264Nalus();
            m_dirDump = new File(dumpFolder);
            // mkdir() creates only the last path element and returns false if it already exists;
            // the result is only logged and construction continues.
            final boolean mkdirs = m_dirDump.mkdir();
            if (!mkdirs) {
                LogHelper.logInfo(1L, "mkdir() returned false");
            }

        }
        m_thread = new Thread(result);
        m_thread.start();
        // Blocks until the looper thread publishes its Handler, so m_handler is set once the
        // constructor returns.
        m_handler = result.get();
    }


    /**
     * stop() must precede release(); both run under the lock that requestNaluDecoding and
     * stopDecoding also take.
     */
    public void releaseMediaCodecResources() {
        m_mclock.lock();
        try {
            m_mediaCodec.stop();
            m_mediaCodec.release();
        } finally {
            m_mclock.unlock();
        }

    }

    /**
     * Runs on the decoder thread: copies one NALU into an input buffer, then drains output until
     * one buffer is rendered, so each call releases one output buffer before returning.
     */
    private void handle264Nalu(Message msg) {
        H264Nalu nalu = (H264Nalu) msg.obj;
        // Dump each NALU to the configured folder
        if (ReceiverConfigManager.getSettings().getDumpH264Nalus() != null) {
            String naluFileName = "NALU-" + m_frameIndex;
            LogHelper.logInfo(1L, "Saving NALU " + ReceiverConfigManager.getSettings().getDumpH264Nalus() + naluFileName);
            File file = new File(m_dirDump, naluFileName);

            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(nalu.data, 0, nalu.length);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Logger2.logError(TAG, Logger2.getStackTrace(e));
            }
        }

        // A timeout of -1 blocks until an input buffer is free.
        int inputBufferId = m_mediaCodec.dequeueInputBuffer(-1);//Waits FOREVER for an input buffer
        ByteBuffer inputBuffer = m_inputBuffers[inputBufferId];
        // Resets the position to 0 so the NALU is written from the start of the reused buffer.
        inputBuffer.rewind();
        inputBuffer.put(nalu.data, 0, nalu.length);
        // Post-increment: the first NALU gets timestamp 0 and the next call dumps to NALU-1.
        m_mediaCodec.queueInputBuffer(inputBufferId, 0, nalu.length, m_frameIndex++, 0);
        while (true) {
            // Blocks with no timeout; only a rendered buffer ends the loop.
            int outputBufferId = m_mediaCodec.dequeueOutputBuffer(m_bufferInfo, -1);
            if (outputBufferId >= 0) {
                // true renders the buffer to the Surface configured in the constructor.
                m_mediaCodec.releaseOutputBuffer(outputBufferId, true);
                m_mclock.lock();
                try {
                    m_frameAvailable = true;
                    m_frameReady.signal();
                    // The finally block still unlocks after this break.
                    break;
                } finally {
                    m_mclock.unlock();
                }
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Subsequent data will conform to new format.
                MediaFormat format = m_mediaCodec.getOutputFormat();
                // Published atomically so readers on other threads see the new size without taking
                // m_mclock.
                m_outputSize.set(new ViewportInfo.ImmutableDimension(format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT)));
            } else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER || outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                //do nothing now
            } else {
                LogHelper.logInfo(1L, "Unexpected return value from dequeueOutputBuffer(), trying again");
            }

        }//end while
    }//end handle

    /**
     * Clears the flag and posts under one lock, so a later waitforH264Frame waits for this NALU's
     * frame and not one already rendered. Returns sendMessage's result, which is false when the
     * looper is exiting.
     */
    public boolean requestNaluDecoding(Message msg) {
        m_mclock.lock();
        try {
            if (m_handler != null) {
                m_frameAvailable = false;//the reader waits until this NALU's frame is rendered
                return m_handler.sendMessage(msg);
            }
        } finally {
            m_mclock.unlock();
        }
        // Reached only when m_handler is null.
        throw new IllegalStateException("Handler not ready,have you started the thread ? ");

    }

    public void stopDecoding() {
        m_mclock.lock();
        try {
            // quit() discards pending messages; a handle264Nalu call already running still
            // completes.
            m_handler.getLooper().quit();

        } finally {
            m_mclock.unlock();
        }
    }

    /**
     * Waits in one-second slices; a timeout is only logged and the wait repeats, so it returns
     * only when the flag is true or an interrupt throws.
     */
    public void waitforH264Frame() throws InterruptedException {
        m_mclock.lock();
        try {
            while (!m_frameAvailable) {
                LogHelper.logInfo(1L, "MCThread is waiting for an H264 frame");
                if (!m_frameReady.await(1, TimeUnit.SECONDS)) {
                    Logger2.logError(TAG, "Waiting time detectably elapsed before return from the method");
                }
            }
        } finally {
            m_mclock.unlock();
        }
    }
}
