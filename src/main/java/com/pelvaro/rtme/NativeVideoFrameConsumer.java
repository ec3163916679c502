/*
 * Implements IVideoFrameConsumer by passing each call to a static native function along with the
 * handle given at construction, so native code knows which consumer to act on. processVideoFrame
 * unpacks a VideoFrame into plane buffers, strides, size and timestamp; the frame's release
 * callback is not passed on.
 */
package com.pelvaro.rtme;

import java.nio.ByteBuffer;

public class NativeVideoFrameConsumer implements IVideoFrameConsumer {
    private long mNativeHandle;

    public NativeVideoFrameConsumer(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public void releaseBuffer(ByteBuffer byteBuffer) {
        nativeReleaseBuffer(mNativeHandle, byteBuffer);
    }

    @Override
    public ByteBuffer allocateBuffer(long size) {
        return nativeAllocateBuffer(mNativeHandle, size);
    }

    @Override
    public void processError(String message) {
        nativeProcessError(mNativeHandle, message);
    }

    @Override
    public void processVideoFrame(VideoFrame videoFrame) {
        // The argument order is yPlane, yStride, uPlane, vPlane, uvStride, so the shared chroma
        // stride follows both chroma planes.
        nativeProcessPlaneFrame(
                mNativeHandle,
                videoFrame.yPlane, videoFrame.yStride,
                videoFrame.uPlane,
                videoFrame.vPlane, videoFrame.uvStride,
                videoFrame.width, videoFrame.height,
                videoFrame.timeStamp);
    }

    // Native methods

    private static native void nativeReleaseBuffer(long nativeHandle, ByteBuffer buffer);
    private static native void nativeProcessError(long nativeHandle, String message);

    private static native void nativeProcessPlaneFrame(
            long nativeHandle,
            ByteBuffer yPlane, int strideY, ByteBuffer uPlane, ByteBuffer vPlane, int strideUV,
            int width, int height,
            long timeStamp);

    private static native ByteBuffer nativeAllocateBuffer(long nativeHandle, long size);
}
