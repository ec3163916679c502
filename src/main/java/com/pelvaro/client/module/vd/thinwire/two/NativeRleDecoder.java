package com.pelvaro.client.module.vd.thinwire.two;

/**
 * The native RLE decoder for 16 and 24 bit bitmaps (formats 5 and 6); it lives in the same
 * native library that NativeJPEGDecode loads, and returns the offset of the first pixel in the
 * decoded buffer.
 */
public final class NativeRleDecoder
{
    static
    {
        // Loads the native ICA library for this CPU.
        try
        {
            Class.forName(NativeJPEGDecode.class.getName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private NativeRleDecoder()
    {
    }

    public static native int rleDecompressCommon(int format, int width, int height, int codec,
                                                 TwTwoReadStream stream, int[] pixels);
}
