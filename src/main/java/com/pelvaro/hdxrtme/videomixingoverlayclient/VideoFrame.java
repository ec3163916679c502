/*
 * Holds one frame as a ByteArray, the count of bytes it carries and a presentation timestamp, none
 * of which change after construction.
 */
package com.pelvaro.hdxrtme.videomixingoverlayclient;

import com.pelvaro.client.module.vd.videomixingoverlaysdk.ByteArray;

public class VideoFrame {

    /**
     * Frames built without a timestamp get a presentation timestamp of 0.
     */
    public VideoFrame(ByteArray data, int dataLength) {
        this(data, dataLength, 0);
    }
    public VideoFrame(ByteArray data, int dataLength, long timestamp) {
        mBuffer = data;
        mSize = dataLength;
        mPresentationTimeStamp = timestamp;
    }
    private final ByteArray mBuffer;
    private final int mSize;
    private final long mPresentationTimeStamp;

    // Public accessors
    public ByteArray getBuffer() {
        return mBuffer;
    }
    public long getPresentationTimeStamp() { return mPresentationTimeStamp; }
    public int getSize() {
        return mSize;
    }
}
