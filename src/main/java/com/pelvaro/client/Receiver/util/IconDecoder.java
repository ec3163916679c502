/*
 * Turns icon text into Android bitmaps, with a bundled placeholder when decoding fails. Base64
 * icons of 16, 32 or 48 pixels are unpacked as 32-bit pixels into a shared buffer of matching
 * size. 1280-character hex icons are decoded as 32×32 images with a transparency mask and 4-bit
 * colour indices. Any decoding exception is logged with the raw data, and a scaled copy of the
 * lazily loaded placeholder is returned instead.
 */
package com.pelvaro.client.Receiver.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.io.IOException;
import java.io.InputStream;

public class IconDecoder {

    /**
     * Cached placeholder loaded on first failure and reused by every later one.
     */
    static Bitmap brokenIcon;
    /**
     * Buffers shared by all calls for that size; their contents are overwritten on each decode.
     */
    private final static int[] palette48 = new int[48 * 48];
    private final static int[] palette32 = new int[32 * 32];
    private final static int[] palette16 = new int[16 * 16];
    /**
     * Opaque ARGB colours addressed by a 4-bit pixel value.
     */
    private static final int[] defaultPalette = new int[] {
            0xff000000, 0xff800000, 0xff008000, 0xff808000,     //  0 -  3
            0xff000080, 0xff800080, 0xff008080, 0xff808080,     //  4 -  7
            0xffc0c0c0, 0xffff0000, 0xff00ff00, 0xffffff00,     //  8 - 11
            0xff0000ff, 0xffff00ff, 0xff00ffff, 0xffffffff      // 12 - 15
    };

    private static Bitmap decodeRawIcon(String iconData, int iconSize, int[] palette) {
        byte[] pixelBuffer = Base64Helper.decode(iconData.toCharArray());
        int iconArraySize = iconSize * iconSize;
        // Pixels are read from the last size*size*4 bytes, so any leading bytes are skipped; for
        // size 32 that is the final 4096 bytes.
        int start = pixelBuffer.length - iconArraySize * 4;
        Bitmap result;
        try {
            for (int i = 0; i < iconArraySize; i++) {
                int j = (i << 2) + start;
                // Little-endian assembly: bytes 0x10,0x20,0x30,0xff become 0xff302010.
                palette[i] = (pixelBuffer[j] & 0xff) | ((pixelBuffer[j + 1] << 8) & 0xff00) | ((pixelBuffer[j + 2] << 16) & 0xff0000) | (pixelBuffer[j + 3] << 24);
            }
            result = Bitmap.createBitmap(palette, iconSize, iconSize, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            AppLog.error("PNAUtils","Corrupt Icon found: Exception: " + AppLog.getStackTrace(e));
            AppLog.info("PNAUtils","Corrupt Icon found: Data: " + iconData);
            result = loadBrokenIcon(iconSize);
        }
        return result;
    }

    public static Bitmap decodeSizedIcon(String iconData, String iconSize) {
        int size = Integer.parseInt(iconSize);
        return decodeRawIcon(iconData, size, selectPalette(size));
    }

    public static Bitmap decodeEncodedIcon(String iconData) throws IllegalArgumentException {
        // 1280 hex characters give 640 bytes: 128 mask bytes followed by 512 bytes of packed
        // pixels.
        if (iconData.length() != 1280) {
            AppLog.error("PNAUtils", "Received encoded bitmap with invalid length " + iconData.length() + " characters");
            return null;
        }

        int[] icon = new int[1024];
        byte[] mapping = new byte[1024];
        int[] colours = new int[16];
        byte[] decodedImage = HexDecoder.decodeHex(iconData.getBytes());
        int foundColours = 0;
        try {
            for (int i = 0; i < 1024; i++) {
                // Check transparency bit first
                int bitOffset = i >> 3;
                // Mask bits are read most significant bit first: pixel 5 tests byte 0 with mask
                // 0x04.
                int bitMask   = 1 << (7 - (i & 0x07));
                if ((decodedImage[bitOffset] & bitMask) != 0) {
                    mapping[i] = (byte) 0xff;
                } else {
                    // Two pixels per byte after the mask; even indices take the high nibble, so
                    // pixel 5 is the low nibble of byte 130.
                    int pixel = decodedImage[(i >> 1) + 128];
                    if ((i & 1) == 0)
                        pixel = (pixel >> 4);
                    pixel &= 0x0f;
                    mapping[i] = (byte) pixel;
                    colours[pixel] = defaultPalette[pixel];
                }
            }
            // Finds the lowest palette index that no opaque pixel used, or 16 when all were used.
            for (foundColours = 0; foundColours < 16 && colours[foundColours] != 0x00000000; foundColours++);
            for (int i = 0; i < 1024; i++) {
                if ((mapping[i] & 0xff) == 0xff)
                    mapping[i] = (byte) foundColours;
            }
            for (int iconRow = 0; iconRow < 32; iconRow++) {
                for (int iconCol = 0; iconCol < 32; iconCol++) {
                    int colourIndex = iconRow * 32 + iconCol;
                    byte col = mapping[colourIndex];
                    if (col < 16) {
                        icon[colourIndex] = colours[col];
                        if (col == foundColours)
                            icon[colourIndex] = 0x00000000;
                        else
                            icon[colourIndex] = colours[col];
                    } else
                        icon[colourIndex] = 0x00000000;

                }
            }
            return Bitmap.createBitmap(icon, 32, 32, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            AppLog.error("PNAUtils", "Corrupt Icon found: Exception: " + AppLog.getStackTrace(e));
            AppLog.info("PNAUtils", "Corrupt Icon found: Data: " + iconData);
            return loadBrokenIcon(32);

        }
    }

    private static int[] selectPalette(int size) {
        switch (size) {
            case 16: return palette16;
            case 32: return palette32;
            case 48: return palette48;
            default: return null;
        }
    }

    private static Bitmap loadBrokenIcon(int iconSize) {
        try {
            if (brokenIcon == null) {
                // The asset is decoded only once, and the stream is closed after decoding.
                try (InputStream pngImageInputStream = CitrixApplication.getApplication().getAssets().open("brokenimage.png")) {
                    brokenIcon = BitmapFactory.decodeStream(pngImageInputStream);
                }
            }
            return Bitmap.createScaledBitmap(brokenIcon, iconSize, iconSize, true);
        } catch (IOException e) {
            AppLog.error("PNAUtils", "getScaledImage threw IOException " + AppLog.getStackTrace(e));
        } catch (IllegalArgumentException ile) {
            AppLog.error("PNAUtils", "getScaledImage threw IllegalArgumentException " + AppLog.getStackTrace(ile));
        }
        // Callers get null when the placeholder cannot be loaded or scaled.
        return null;
    }
}
