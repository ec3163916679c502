/*
 * Turns a decompressed window preview into an Android ARGB_8888 Bitmap. The preview is either a
 * full frame or a differential frame that is XOR'd against the last frame kept for that window.
 * processDecompressedBitmap checks the buffer and its header, then getBitmap reorders the pixel
 * bytes, flips the rows, applies the XOR when needed and records the result in the shared
 * currentBitmapMap. A differential frame is accepted only after a frame of the same width and
 * height has been stored for the same window id.
 */
package com.pelvaro.client.module.vd.twi.appswitcher;

import android.graphics.Bitmap;

import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import app.logging2.Logger2;

public class AppSwitcherBitmapParser {
    private static String AppSwitcherBitmapParserTAG = "AppSwitcherBitmapParser";
    /**
     * Keyed by window id. Each entry holds the last reconstructed frame's pixel bytes (RGBA order,
     * rows flipped, alpha as received) with its width and height, and is replaced on every
     * successful frame.
     */
    public static ConcurrentHashMap<Integer, TwiPreviewBitmap> currentBitmapMap = new ConcurrentHashMap<>();

    /**
     * Pixel data starts at dataOffset in decompressedMap, four bytes per pixel in B,G,R,A order.
     */
    private static Bitmap getBitmap(byte[] decompressedMap, boolean isDifferential, int windowId, TwiPreviewBitmap currentTwiPreviewBitmap,
                                    int width, int height, int bitCount, int rawPitch, int dataSize, int dataOffset) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        byte[] bitmapData = new byte[dataSize];
        byte[] byteMap = null;
        if (!isDifferential) {
            byteMap = new byte[dataSize];
        }
        byte B, G, R, A;
        final int bpp = bitCount / 8;
        int i, j, offset, verticalPitch = 0;
        for (i = 0; i < height; i++) {
            // Input rows are written in reverse order. For example, with width 2 and height 3,
            // rawPitch is 8 and input row 0 goes to output offset 16.
            offset = (height - 1 - i) * rawPitch;
            for (j = 0; j < width; j++) {
                // verticalPitch is 0 for row 0 and width*bitCount/8 afterwards, so input row i
                // starts i*width*4 bytes into the pixel data.
                int rawOffset = i * verticalPitch + j * bpp;
                B = decompressedMap[dataOffset + rawOffset + 0];
                G = decompressedMap[dataOffset + rawOffset + 1];
                R = decompressedMap[dataOffset + rawOffset + 2];
                A = decompressedMap[dataOffset + rawOffset + 3];
                // Bytes are swapped from B,G,R,A to R,G,B,A, so input 10,20,30,0 becomes
                // 30,20,10,0.
                bitmapData[offset + j * 4 + 0] = R;
                bitmapData[offset + j * 4 + 1] = G;
                bitmapData[offset + j * 4 + 2] = B;
                bitmapData[offset + j * 4 + 3] = A;
                if (!isDifferential) {
                    byteMap[offset + j * 4 + 0] = R;
                    byteMap[offset + j * 4 + 1] = G;
                    byteMap[offset + j * 4 + 2] = B;
                    // The full-frame copy forces alpha to opaque, while bitmapData keeps the
                    // received alpha and becomes the basis for later differential frames.
                    byteMap[offset + j * 4 + 3] = (byte) 255;
                }
            }
            verticalPitch = width * bitCount / 8;
        }
        byte[] bytesToCopy = null;
        if (isDifferential) {
            Logger2.info(AppSwitcherBitmapParserTAG, "Start Processing differential Bitmap");
            byte[] previousBitmap = currentTwiPreviewBitmap.getPreviousBitmapData().toByteArray();
            byte[] differentialBitmap = new byte[dataSize];
            // Each byte is the stored previous byte XOR the received byte, so previous 0x0F with
            // received 0x05 gives 0x0A. The pairing relies on the stored frame having the same
            // width and height, which processDecompressedBitmap checks.
            for (i = 0; i < dataSize; i++) {
                differentialBitmap[i] = (byte) (previousBitmap[i] ^ bitmapData[i]);
            }
            bytesToCopy = differentialBitmap;
        } else {
            bytesToCopy = bitmapData;
        }

        // The map entry is written before alpha is forced in the differential path, so it holds
        // the XOR result with its own alpha bytes.
        TwiPreviewBitmap twiPreviewBitmap = new TwiPreviewBitmap();
        twiPreviewBitmap.getPreviousBitmapData().write(bytesToCopy, 0, dataSize);
        twiPreviewBitmap.setHeight(height);
        twiPreviewBitmap.setWidth(width);
        // Store the map in concurrent map
        currentBitmapMap.put(windowId, twiPreviewBitmap);

        if (isDifferential) {
            // Every row is rewritten with alpha 255 before the bytes are handed to the Bitmap.
            setAlphaValForBitmap(bytesToCopy, height, rawPitch, bitCount, dataOffset + height * verticalPitch, width);
            ByteBuffer buffer = ByteBuffer.wrap(bytesToCopy);
            bmp.copyPixelsFromBuffer(buffer);
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(byteMap);
            bmp.copyPixelsFromBuffer(buffer);
        }
        return bmp;
    }

    public static Bitmap processDecompressedBitmap(byte[] decompressedMap, boolean isDifferential, int nativewindowId) {
        try {
            // Pixel data begins at byte 52, so a buffer of 52 bytes or fewer holds no pixels.
            if (decompressedMap.length <= 52) {
                Logger2.warn(AppSwitcherBitmapParserTAG, "Invalid decompressedBitmap size <=52");
                return null;
            }
            TwiPreviewBitmap currentTwiPreviewBitmap = null;
            if (isDifferential) {
                currentTwiPreviewBitmap = currentBitmapMap.get(nativewindowId);
                if (currentTwiPreviewBitmap == null) {
                    Logger2.warn(AppSwitcherBitmapParserTAG, "We got a differential Bitmap, But we don't have previous non differential bitmap");
                    return null;
                }
            }
            InputStream is = new ByteArrayInputStream(decompressedMap);
            ProtocolTypes.BITMAPINFOHEADER bmiHeader1 = new ProtocolTypes.BITMAPINFOHEADER();
            readBitmapInfoHeader(is, bmiHeader1);
            // Only width and height come from the header; bits per pixel is taken as 32 whatever
            // biBitCount says.
            final int bitCount = 32;
            final int width = bmiHeader1.biWidth;
            final int height = bmiHeader1.biHeight;
            if (width <= 0 || height <= 0) {
                Logger2.warn(AppSwitcherBitmapParserTAG, "Invalid Preview Height and Width ");
                return null;
            }
            // The product is computed as a long so large header values cannot wrap around before
            // the comparison. With width 2 and height 3 it gives 24, and the buffer must be
            // exactly 76 bytes long.
            final long expectedDataSize = (long) width * 4 * height;
            if (expectedDataSize + 52 != decompressedMap.length) {
                Logger2.warn(AppSwitcherBitmapParserTAG, "Invalid Preview dataSize dataSize= " + expectedDataSize + " decompressedBitmap.length= " + decompressedMap.length);
                return null;
            }
            final int rawPitch = width * 4;
            final int dataSize = (int) expectedDataSize;
            // A differential frame applies only to a stored frame of the same size, because the
            // XOR pairs bytes one for one.
            if (isDifferential && ((width != currentTwiPreviewBitmap.getWidth()) || (height != currentTwiPreviewBitmap.getHeight()))) {
                Logger2.warn(AppSwitcherBitmapParserTAG, "The Previous Bitmap and differential bitmap has different height and width");
                return null;
            }
            return getBitmap(decompressedMap, isDifferential, nativewindowId, currentTwiPreviewBitmap, width, height, bitCount, rawPitch, dataSize, 52);
        } catch (Exception e) {
            Logger2.warn(AppSwitcherBitmapParserTAG, "Exception in processDecompressedBitmap " + e);
        }
        return null;
    }

    /**
     * Reads eleven little-endian fields in order, nine 32-bit and two 16-bit, 40 bytes in all.
     */
    private static void readBitmapInfoHeader(InputStream is, ProtocolTypes.BITMAPINFOHEADER bmiHeader) throws IOException {
        bmiHeader.biSize = LittleEndianCodec.readInt32(is);
        bmiHeader.biWidth = LittleEndianCodec.readInt32(is);
        bmiHeader.biHeight = LittleEndianCodec.readInt32(is);
        bmiHeader.biPlanes = (short) LittleEndianCodec.readUint16(is);
        bmiHeader.biBitCount = (short) LittleEndianCodec.readUint16(is);
        bmiHeader.biCompression = LittleEndianCodec.readInt32(is);
        bmiHeader.biSizeImage = LittleEndianCodec.readInt32(is);
        bmiHeader.biXPelsPerMeter = LittleEndianCodec.readInt32(is);
        bmiHeader.biYPelsPerMeter = LittleEndianCodec.readInt32(is);
        bmiHeader.biClrUsed = LittleEndianCodec.readInt32(is);
        bmiHeader.biClrImportant = LittleEndianCodec.readInt32(is);
    }

    /**
     * Sets the fourth byte of every pixel, alpha in RGBA order, to 255. Each row's start comes
     * from the flipped row index, covering the same rows getBitmap wrote.
     */
    private static void setAlphaValForBitmap(byte[] bitmapData, final int height, final int rawPitch, int bitCount, int offset, final int width) {
        int i, j;
        // updating value for A in ARGB since it is 0 in unparsed bitmap
        for (i = 0; i < height; i++) {
            offset = (height - 1 - i) * rawPitch;
            for (j = 0; j < width; j++) {
                bitmapData[offset + j * 4 + 3] = (byte) 255;
            }
            offset = width * bitCount / 8;
        }
    }
}
