/*
 * Loads a pair of native libraries chosen by the detected CPU architecture when the class is first
 * initialised, then exposes one native call that decodes a JPEG buffer into an int pixel array and
 * returns a status code.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.util.CPUFeatureHelper;

class NativeJPEGDecode
{

    public static final int JPEG_DECODE_STATUS_SUCCESS = 0;

    /**
     * Only the first matching check loads its libraries, so the 64-bit ARM test must stay before
     * the generic ARM one.
     */
    static
    {

        if (CPUFeatureHelper.isARM64())
        {
            System.loadLibrary("ctxsjpegarm64");
            System.loadLibrary("nativeicaarm64");
        }
        else if (CPUFeatureHelper.isARMv7Neon())
        {
            System.loadLibrary("ctxsjpegarmv7a");
            System.loadLibrary("nativeicaarmv7a");
        }
        else if (CPUFeatureHelper.isARM())
        {
            System.loadLibrary("ctxsjpegarm");
            System.loadLibrary("nativeicaarm");
        }
        else if (CPUFeatureHelper.isX64())
        {
            System.loadLibrary("ctxsjpegx64");
            System.loadLibrary("nativeicax64");
        }
        else if (CPUFeatureHelper.isX86())
        {
            System.loadLibrary("ctxsjpegx86");
            System.loadLibrary("nativeicax86");
        }
    }

    public static native int NativeDecodeJpeg(byte src[], int length, int bytesPerPixel, int[] dst,
                                              int imageSize);
}
