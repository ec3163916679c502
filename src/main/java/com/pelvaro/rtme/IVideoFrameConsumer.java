/*
 * Declares a sink for captured frames and errors, plus hooks to allocate and return buffers. A
 * VideoFrame holds one image's Y, U and V planes, their strides, the size and timestamp, and an
 * optional release callback.
 */
package com.pelvaro.rtme;

import java.nio.ByteBuffer;

public interface IVideoFrameConsumer {
    void releaseBuffer(ByteBuffer buffer);

    ByteBuffer allocateBuffer(long capacity);

    class VideoFrame {
        ByteBuffer yPlane, uPlane, vPlane;
        /**
         * The U and V planes share one row stride.
         */
        int yStride, uvStride;
        int width;
        int height;
        long timeStamp;
        private Runnable mRelease;

        public VideoFrame(
                ByteBuffer y, ByteBuffer u, ByteBuffer v,
                int strideY, int strideUV,
                int width, int height,
                long timeStamp, Runnable releaseCallback
        ) {
            this.yPlane = y;
            this.uPlane = u;
            this.vPlane = v;
            this.yStride = strideY;
            this.uvStride = strideUV;
            this.width = width;
            this.height = height;
            this.timeStamp = timeStamp;
            this.mRelease = releaseCallback;
        }

        @Override
        protected void finalize() throws Throwable {
            release();
            super.finalize();
        }

        /**
         * Clears the callback after running it, so any later call does nothing, including the one
         * from finalize when the frame is collected.
         */
        public void release() {
            if (mRelease != null) {
                mRelease.run();
                mRelease = null;
            }
        }
    }

    void processError(String message);
    void processVideoFrame(VideoFrame videoFrame);
}
