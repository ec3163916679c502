/*
 * Splits one contiguous I420 byte array into three direct buffers: a full-size Y plane, then U and
 * V planes each a quarter of its size. Width and half-width are recorded as the row strides. The
 * getters return the internal arrays themselves, so callers share the buffers and their positions.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.logging2.Logger2;

public class I420Frame {
    private static final String TAG = "I420Frame";
    private int mWidth;
    private int mHeight;
    private int [] mYuvStrides;
    private ByteBuffer [] mYuvPlanes;

    public I420Frame(int width, int height, byte[] data) {

        mWidth = width;
        mHeight = height;

        mYuvStrides = new int[3];
        mYuvStrides[0] = width;
        mYuvStrides[1] = width / 2;
        mYuvStrides[2] = width / 2;

        mYuvPlanes = new ByteBuffer[3];
        // The data must hold width*height*3/2 bytes in Y, U, V order; a 4x2 frame takes Y from 8
        // bytes at offset 0, U from 2 bytes at 8 and V from 2 bytes at 10.
        int sliceLength = width * height;
        mYuvPlanes[0] = ByteBuffer.allocateDirect(sliceLength);
        sliceLength = sliceLength / 4;
        mYuvPlanes[1] = ByteBuffer.allocateDirect(sliceLength);
        mYuvPlanes[2] = ByteBuffer.allocateDirect(sliceLength);

        mYuvPlanes[0].put(data, 0, width * height);
        // Rewinding after each put lets readers consume each plane from its start.
        mYuvPlanes[0].position(0);
        mYuvPlanes[1].put(data, width * height, (width * height) / 4);
        mYuvPlanes[1].position(0);
        mYuvPlanes[2].put(data, (width * height) + ((width * height)/4), (width * height) / 4);
        mYuvPlanes[2].position(0);
    }

    /**
     * Dumps YUV data (I420) into the app's private file temp.yuv.
     */
    public static void logDataToFile(final Context context, final byte[] data){
        final String filename = "temp" + ".yuv";

        RTOPLogger.i(TAG, "logging I420 data to " + filename);

        // MODE_PRIVATE overwrites any earlier temp.yuv on each call, and write failures are logged
        // rather than thrown.
        try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            outputStream.write(data);
        } catch (IOException e) {
            Logger2.logError(TAG, Logger2.getStackTraceString(e));
        }
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public ByteBuffer[] getYuvPlanes() {
        return mYuvPlanes;
    }

    public int [] getYuvStrides() {
        return mYuvStrides;
    }

    public String toString() {
        return mWidth + "x" + mHeight + ":" + mYuvStrides[0] + ":" + mYuvStrides[1] + ":" + mYuvStrides[2];
    }
}
