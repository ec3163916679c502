/*
 * Fixed-size byte buffer that collects the chunks of one video frame in order, tagged with its
 * presentation time.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

public class VideoBuffer {
    private static final String TAG = "VideoBuffer";
    private byte[] mBuffer;
    private int mLength = 0;
    private int mBufferSize;
    private long mPresentationTime;

    public VideoBuffer (int maxSize, long presentationTime) {
        mBufferSize = maxSize;
        mPresentationTime = presentationTime;
        mBuffer = new byte[maxSize];
    }

    byte[] getBuffer() {
        // The whole array is returned even when only partly filled; a mismatch is only logged.
        if (mLength != mBufferSize) {
            RTOPLogger.e(TAG, "Buffer length != Buffer size");
        }
        return mBuffer;
    }

    public void append(byte[] byteArray) {
        // A chunk that would overflow is dropped whole and logged; with size 100, appends of 60
        // then 50 leave 60 bytes.
        if ((mLength + byteArray.length) <= mBufferSize) {
            System.arraycopy(byteArray, 0, mBuffer, mLength, byteArray.length);
            mLength += byteArray.length;
        } else {
            RTOPLogger.e(TAG, "Cannot append any more chunks to buffer");
        }
    }

    int getBufferSize() {
        return mBufferSize;
    }

    long getPresentationTime() {
        return mPresentationTime;
    }
}
