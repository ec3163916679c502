/*
 * Declares native routines that copy pixels between int arrays and an Android bitmap and apply
 * three-operand raster operations with or without a brush, plus a static initializer that loads
 * the native libraries behind them when the class is first initialized. The library choice depends
 * on CPU feature checks made once, in a fixed order; if no check matches, nothing is loaded.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.util.CPUFeatureHelper;

import app.logging2.Logger2;

class NativeDirectFrameBuffer {
    public static native void copyPixels(int[] pixels, int srcX, int srcY, int width, int height, int destX, int destY, int stride);

    public static native void copyPixelsFromBitmap(android.graphics.Bitmap bitmap, int[] pixels, int x, int y, int width, int height, int stride);

    public static native void rop3pixelsDirectNonSrcRopNoBrush(int[] destPixels, int[] sourcePixels, byte rop, int x, int y, int width, int height, int stride, int color);

    public static native void rop3pixelsDirectNonSrcRopWithBrush(int[] destPixels, int[] sourcePixels, byte rop, int x, int y, int width, int[] brushPixels, int height, int stride, int brushX, int brushY);

    public static native void rop3pixelsDirectSrcRop(int[] destPixels, int[] sourcePixels, int rop, int x, int y, int width, int height, int stride);

    static {
        Logger2.debug("NativeDirectFrameBuffer", "Loading libraries");

         // Only the first matching branch runs, and each branch loads the JPEG library before the
         // second library.
         if (CPUFeatureHelper.isARM64()) {
             System.loadLibrary("ctxsjpegarm64");
             System.loadLibrary("nativeicaarm64");
         } else if (CPUFeatureHelper.isARMv7Neon()) {
            System.loadLibrary("ctxsjpegarmv7a");
            System.loadLibrary("nativeicaarmv7a");
        } else if (CPUFeatureHelper.isARM()) {
            System.loadLibrary("ctxsjpegarm");
            System.loadLibrary("nativeicaarm");
        } else if (CPUFeatureHelper.isX64()) {
            System.loadLibrary("ctxsjpegx64");
            System.loadLibrary("nativeicax64");
        } else if (CPUFeatureHelper.isX86()) {
            System.loadLibrary("ctxsjpegx86");
            System.loadLibrary("nativeicax86");
        }
    }
}
