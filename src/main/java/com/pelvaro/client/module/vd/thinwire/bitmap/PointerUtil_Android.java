/*
 * Turns a pointer image and its mask into an Android PointerIcon. The public getCursor first
 * checks the receiver setting. If it allows, it packs a 32-pixel-wide mask into 128 bytes, sums
 * selected bytes and looks the sum up in a table of system pointer IDs. With no match it builds a
 * custom icon. A custom icon either keeps colour, with masked pixels made transparent through a
 * spare palette index or zero alpha, or drops to two brightness levels and settles masked non-zero
 * pixels from their neighbours; the two-level route is taken when there is no colour model or when
 * masked pixels carry non-zero image data. The result is copied into ARGB pixels, optionally
 * enlarged, and given a scaled hotspot, while the histogram and bit buffers are instance fields
 * refilled by each call.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.PointerIcon;

import com.pelvaro.hdx.client.gui.ReceiverConfigManager;

import java.util.Arrays;

import geometry.CursorPosition;
import app.logging2.Logger2;
import sessionservice.SessionManager;

/**
 * No cursor cache is kept: the cache-based getCursor and putCursor store nothing. The Context read
 * once in the constructor is what every getSystemIcon call uses.
 */
@TargetApi(24)
final class PointerUtil_Android
extends PointerUtil {
    /**
     * Same value as the -2 that the cursor-ID lookups return and the public getCursor tests for
     * "no system pointer".
     */
    private static final int INVALID_CURSOR = -2;
    private static final int MAX_COLORS = 16777216;
    /**
     * Three-entry palette for two-level pointers; entry 2 is the index combineBitmapsMono writes
     * for masked pixels.
     */
    private static final int[] monoPalette = new int[]{-16777216, -1, 16776960};
    /**
     * Built with 2 in the same constructor slot where makeTransparent passes its transparent
     * index.
     */
    private static final CtxIndexColorModel monoColorModel = new CtxIndexColorModel(monoPalette, null, 2);
    /**
     * Eight zeros that zeroPad prefixes before keeping the last eight characters.
     */
    private static String ZEROPAD = "00000000";
    /**
     * Scratch buffer of 32x32 one-bit pixels, 4 bytes per row, overwritten by each getCursorID
     * packing call.
     */
    private final transient byte[] monoPixels = new byte[128];
    /**
     * Brightness histogram, one bucket per value 0 to 255 from brightness(); cleared and refilled
     * by each reduceImage call.
     */
    private int[] colorCounts = new int[256];
    private Context context = null;

    public PointerUtil_Android() {
        this.context = SessionManager.getInstance().getContext();
    }

    /**
     * Weighted luma with weights 299/587/114 out of 1000, so the result is 0 to 255; pure red
     * 0xFF0000 gives 255*299/1000 = 76, white gives 255.
     */
    private static int brightness(int rgb) {
        return (((rgb & 0xFF0000) >> 16) * 299 + ((rgb & 65280) >> 8) * 587 + (rgb & 255) * 114) / 1000;
    }

    /**
     * Pixels whose mask byte is 0 keep their palette index; every other pixel gets the rarest
     * index, which getCursor then hands to makeTransparent. Only reached when no masked pixel has
     * a non-zero image value.
     */
    private IndexBitmap combineBitmapsColor(IndexBitmap image, IndexBitmap mask, PointerAttributes pointerAttributes) {
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        if (mask.getWidth() != width || image.getHeight() != height) {
            throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
        }
        byte[] imagePixels = image.pixels;
        byte[] maskPixels = mask.pixels;
        IndexBitmap result = IndexBitmap.make(width, height);
        byte[] resultPixels = result.pixels;
        byte transparentIndex = (byte)pointerAttributes.rarestIndex;
        for (int i = 0; i < size; ++i) {
            if (maskPixels[i] == 0) {
                resultPixels[i] = imagePixels[i];
                continue;
            }
            resultPixels[i] = transparentIndex;
        }
        return result;
    }

    /**
     * Mask 0 forces alpha 0xFF; any other mask value keeps the RGB but clears alpha to 0, so those
     * pixels are fully transparent once copied into an ARGB_8888 bitmap. getCursor calls this only
     * when no masked pixel has a non-zero image value.
     */
    private DirectBitmap combineBitmapsDirect(DirectBitmap image, IndexBitmap mask, PointerAttributes pointerAttributes) {
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        if (mask.getWidth() != width || image.getHeight() != height) {
            throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
        }
        int[] imagePixels = image.pixels;
        byte[] maskPixels = mask.pixels;
        DirectBitmap result = DirectBitmap.make(width, height, 6);
        int[] resultPixels = result.pixels;
        for (int i = 0; i < size; ++i) {
            if (maskPixels[i] == 0) {
                resultPixels[i] = imagePixels[i] | 0xFF000000;
                continue;
            }
            resultPixels[i] = imagePixels[i] & 0xFFFFFF;
        }
        return result;
    }

    /**
     * Works on the two-level reduced image: opaque pixels keep 0 or 1 and masked pixels start as
     * 2. Masked pixels whose reduced value is non-zero are then settled to 0 or 1 from their
     * neighbours, and leftovers go to the fallback at the end.
     */
    private IndexBitmap combineBitmapsMono(IndexBitmap image, IndexBitmap mask, PointerAttributes pointerAttributes) {
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        if (mask.getWidth() != width || image.getHeight() != height) {
            throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
        }
        byte[] imagePixels = image.pixels;
        byte[] maskPixels = mask.pixels;
        IndexBitmap result = IndexBitmap.make(width, height);
        byte[] resultPixels = result.pixels;
        // hasUnresolved starts as "some inverted pixel exists" and is later narrowed to "some
        // pixel stayed tied in the last sweep".
        boolean hasOpaque = pointerAttributes.opaqueCount > 0;
        boolean hasUnresolved = pointerAttributes.invertedCount > 0;
        for (int i = 0; i < size; ++i) {
            if (maskPixels[i] == 0) {
                resultPixels[i] = imagePixels[i];
                continue;
            }
            resultPixels[i] = 2;
        }
        // Inverted pixels (value 2) take the majority colour of their neighbours until nothing changes
        if (hasOpaque && hasUnresolved) {
            // Each settled pixel removes one value 2 for good, so the sweeps end after at most as
            // many rounds as there are inverted pixels.
            boolean changed;
            do {
                changed = false;
                // Reset each sweep, so after the loop it reports only ties left in the final
                // sweep.
                hasUnresolved = false;
                for (int row = 0; row < height; ++row) {
                    for (int col = 0; col < width; ++col) {
                        int pos = row * width + col;
                        // Only masked pixels with a non-zero reduced value are settled; plain
                        // transparent pixels (image 0) stay 2.
                        if (resultPixels[pos] != 2 || imagePixels[pos] == 0) continue;
                        // Opaque neighbours hold 0 or 1 and never reach counts[2]; the third slot
                        // exists so the tie-break tally can index value 2.
                        int[] counts = new int[3];
                        // First tally covers only the up to eight opaque neighbours (mask 0), with
                        // edge checks keeping row and column in range.
                        if (row > 0) {
                            if (col > 0 && maskPixels[pos - width - 1] == 0) {
                                ++counts[resultPixels[pos - width - 1]];
                            }
                            if (maskPixels[pos - width] == 0) {
                                ++counts[resultPixels[pos - width]];
                            }
                            if (col < width - 1 && maskPixels[pos - width + 1] == 0) {
                                ++counts[resultPixels[pos - width + 1]];
                            }
                        }
                        if (col > 0 && maskPixels[pos - 1] == 0) {
                            ++counts[resultPixels[pos - 1]];
                        }
                        if (col < width - 1 && maskPixels[pos + 1] == 0) {
                            ++counts[resultPixels[pos + 1]];
                        }
                        if (row < height - 1) {
                            if (col > 0 && maskPixels[pos + width - 1] == 0) {
                                ++counts[resultPixels[pos + width - 1]];
                            }
                            if (maskPixels[pos + width] == 0) {
                                ++counts[resultPixels[pos + width]];
                            }
                            if (col < width - 1 && maskPixels[pos + width + 1] == 0) {
                                ++counts[resultPixels[pos + width + 1]];
                            }
                        }
                        // Example: opaque neighbours 0, 0 and 1 give counts {2,1,0}, so the pixel
                        // becomes 0.
                        if (counts[0] != counts[1]) {
                            resultPixels[pos] = counts[0] > counts[1] ? (byte) 0 : (byte) 1;
                        } else {
                            // Tie-break: all eight neighbours are counted again, whatever their
                            // mask, on top of the first tally. Opaque neighbours therefore weigh
                            // double, and masked neighbours settled earlier in this sweep now
                            // count too.
                            if (row > 0) {
                                if (col > 0) {
                                    ++counts[resultPixels[pos - width - 1]];
                                }
                                ++counts[resultPixels[pos - width]];
                                if (col < width - 1) {
                                    ++counts[resultPixels[pos - width + 1]];
                                }
                            }
                            if (col > 0) {
                                ++counts[resultPixels[pos - 1]];
                            }
                            if (col < width - 1) {
                                ++counts[resultPixels[pos + 1]];
                            }
                            if (row < height - 1) {
                                if (col > 0) {
                                    ++counts[resultPixels[pos + width - 1]];
                                }
                                ++counts[resultPixels[pos + width]];
                                if (col < width - 1) {
                                    ++counts[resultPixels[pos + width + 1]];
                                }
                            }
                            // Still tied, for example no opaque neighbour and all neighbours still
                            // 2: the pixel is left for a later sweep or for the fallback.
                            if (counts[0] == counts[1]) {
                                hasUnresolved = true;
                                continue;
                            }
                            resultPixels[pos] = counts[0] > counts[1] ? (byte) 0 : (byte) 1;
                        }
                        changed = true;
                    }
                }
            } while (changed);
        }
        // Runs when inverted pixels exist but no opaque ones, or when ties survived the last
        // sweep; if every pixel settled, no outline is drawn.
        if (hasUnresolved) {
            // Any inverted pixel still at 2 is forced to 0.
            for (int i = 0; i < size; ++i) {
                if (resultPixels[i] != 2 || imagePixels[i] == 0) continue;
                resultPixels[i] = 0;
            }
            // Transparent pixels next to inverted ones get an outline, set to the opposite of the
            // majority value of those neighbours.
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    int pos = row * width + col;
                    if (resultPixels[pos] != 2 || imagePixels[pos] != 0) continue;
                    int[] counts = new int[3];
                    // Only neighbours that are masked and have a non-zero reduced value count,
                    // which are the inverted pixels just settled.
                    if (row > 0) {
                        if (col > 0 && maskPixels[pos - width - 1] != 0 && imagePixels[pos - width - 1] != 0) {
                            ++counts[resultPixels[pos - width - 1]];
                        }
                        if (maskPixels[pos - width] != 0 && imagePixels[pos - width] != 0) {
                            ++counts[resultPixels[pos - width]];
                        }
                        if (col < width - 1 && maskPixels[pos - width + 1] != 0 && imagePixels[pos - width + 1] != 0) {
                            ++counts[resultPixels[pos - width + 1]];
                        }
                    }
                    if (col > 0 && maskPixels[pos - 1] != 0 && imagePixels[pos - 1] != 0) {
                        ++counts[resultPixels[pos - 1]];
                    }
                    if (col < width - 1 && maskPixels[pos + 1] != 0 && imagePixels[pos + 1] != 0) {
                        ++counts[resultPixels[pos + 1]];
                    }
                    if (row < height - 1) {
                        if (col > 0 && maskPixels[pos + width - 1] != 0 && imagePixels[pos + width - 1] != 0) {
                            ++counts[resultPixels[pos + width - 1]];
                        }
                        if (maskPixels[pos + width] != 0 && imagePixels[pos + width] != 0) {
                            ++counts[resultPixels[pos + width]];
                        }
                        if (col < width - 1 && maskPixels[pos + width + 1] != 0 && imagePixels[pos + width + 1] != 0) {
                            ++counts[resultPixels[pos + width + 1]];
                        }
                    }
                    // Example: inverted neighbours 0, 0 and 1 give counts {2,1}, so this pixel
                    // becomes 1. A tie with at least one 1, such as {1,1}, gives 0, and no
                    // inverted neighbour leaves it at 2.
                    if (counts[0] > counts[1]) {
                        resultPixels[pos] = 1;
                        continue;
                    }
                    if (counts[1] <= 0) continue;
                    resultPixels[pos] = 0;
                }
            }
        }
        return result;
    }

    /**
     * Expands palette indices into ARGB ints, stepping each bitmap by its own line skip so rows
     * may be padded differently; only the first width entries of each target row are written.
     */
    private static void copyIndexBitmapToDirectBitmap(IndexBitmap source, DirectBitmap target, CtxIndexColorModel colorModel) {
        int targetLineSkip = target.getLineSkip();
        int sourceLineSkip = source.getLineSkip();
        int width = source.getWidth();
        int height = source.getHeight();
        int[] targetPixels = target.pixels;
        byte[] sourcePixels = source.pixels;
        int[] palette = new int[colorModel.getMapSize()];
        colorModel.copyPalette(palette);
        if (colorModel.getAlphaPixelMode()) {
            int alphaPixel = colorModel.getAlphaPixel();
            if (alphaPixel >= 0) {
                // In alpha-pixel mode that entry keeps its RGB but loses its top byte, so those
                // pixels get alpha 0 in the ARGB result. The change is made in this local array.
                palette[alphaPixel] = palette[alphaPixel] & 0xFFFFFF;
            }
        }
        int targetEnd = height * targetLineSkip;
        int sourceRow = 0;
        for (int targetRow = 0; targetRow < targetEnd; targetRow += targetLineSkip) {
            int rowEnd = targetRow + width;
            int sourcePos = sourceRow;
            for (int targetPos = targetRow; targetPos < rowEnd; ++targetPos) {
                // & 0xFF reads the byte as unsigned, so indices 128 to 255 are not negative.
                targetPixels[targetPos] = palette[sourcePixels[sourcePos++] & 0xFF];
            }
            sourceRow += sourceLineSkip;
        }
    }

    /**
     * Returns the brightness threshold. It is the first bucket where the doubled running count
     * reaches total, moved one up when that point is at least as close to total as the count
     * before it. Pixels at or above the returned value count as bright.
     */
    private static int findMedian(int[] counts, int total) {
        // A negative total asks the method to sum the counts itself.
        if (total < 0) {
            total = 0;
            for (int i = 0; i < counts.length; ++i) {
                total += counts[i];
            }
        }
        // No samples: return the middle bucket, 128 for a 256-entry histogram.
        if (total == 0) {
            return counts.length / 2;
        }
        int running = 0;
        for (int i = 0; i < counts.length; ++i) {
            int previous = running;
            // Doubling the running count instead of halving total means odd totals need no
            // rounding.
            running += counts[i] * 2;
            if (running < total) continue;
            // Example: counts[0]=5, counts[255]=3, total 8: at bucket 0 running is 10 and 10-8=2
            // <= 8-0, so 1 is returned and only brightness 0 stays dark. Swapped, bucket 0 gives 6
            // < 8, bucket 255 gives 16 and 8 > 2, so 255 is returned.
            if (running - total <= total - previous) {
                i = i + 1;
            }
            return i;
        }
        // Only reached if total exceeds twice the summed counts.
        return counts.length / 2;
    }

    /**
     * Sums, as signed bytes, bytes 0, 1 and 3 of each 4-byte row for rows 6 to 23 of the packed
     * 32x32 mask; byte 2 of each row is not added. The 54 terms lie in -128..127, so the sum stays
     * within -6912..6858.
     */
    private static int getCursorChecksum(byte[] bits) {
        int checksum = 0;
        for (int i = 24; i < 96; i += 4) {
            checksum += bits[i];
            checksum += bits[i + 1];
            checksum += bits[i + 3];
        }
        return checksum;
    }

    // Only 32-pixel wide masks of height 32 or 64 can match a system pointer
    private int getCursorID(Bitmap bitmap, Bitmap mask) {
        // With a mask, its shape is matched; otherwise the image itself is, such as a combined
        // mask-and-image bitmap of height 64.
        if (mask != null) {
            bitmap = mask;
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        if (width == 32 && (height == 32 || height == 64)) {
            switch (bitmap.getType()) {
                case 1: 
                case 2: 
                case 3: {
                    // Index types 1 to 3 and direct type 0 are packed the same way; for height 64
                    // only the lower 32 rows are read.
                    return this.getCursorID((IndexBitmap)bitmap, width * height);
                }
                case 0: {
                    return this.getCursorID((DirectBitmap)bitmap, width * height);
                }
            }
            // Any other type of matching size throws, and the public getCursor turns that into
            // nullCursor.
            throw new IllegalArgumentException("Unrecognised type of mask image: " + bitmap);
        }
        return -2;
    }

    /**
     * Any exception while building is swallowed, leaving nullCursor as the result.
     */
    private PointerIcon getCustomCursor(Bitmap bitmap, Bitmap mask, ColorModel colorModel, CursorPosition hotspot, float scale) {
        PointerIcon pointerIcon = PointerUtil.nullCursor;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (mask == null) {
                // A single bitmap holds the AND mask in its first half and the image in its second half
                byte[] pixels = ((IndexBitmap)bitmap).pixels;
                // Example: a 32x64 bitmap gives halfHeight 32 and halfSize 1024; bytes 0 to 1023
                // become the mask, bytes 1024 to 2047 the image.
                int halfHeight = height / 2;
                int halfSize = width * halfHeight;
                IndexBitmap xorImage = IndexBitmap.make(width, halfHeight);
                IndexBitmap andMask = IndexBitmap.make(width, halfHeight);
                System.arraycopy(pixels, 0, andMask.pixels, 0, halfSize);
                System.arraycopy(pixels, halfSize, xorImage.pixels, 0, halfSize);
                // The recursive call has a mask, so it goes through the size check and type
                // dispatch below, using the two-level palette.
                PointerIcon customCursor = this.getCustomCursor(xorImage, andMask, monoColorModel, hotspot, scale);
                // Released only after the recursive call returns, since that call reads their
                // pixels.
                xorImage.release();
                andMask.release();
                return customCursor;
            }
            if (width != mask.getWidth() || height != mask.getHeight()) {
                throw new IllegalArgumentException("Image size mismatch: " + bitmap + " and " + mask);
            }
            // Type 0 is treated as a DirectBitmap, as in getCursorID; every other type is cast to
            // the indexed form.
            if (bitmap.getType() == 0) return this.getCursor((DirectBitmap)bitmap, (IndexBitmap)mask, colorModel, hotspot, scale);
            return this.getCursor((IndexBitmap)bitmap, (IndexBitmap)mask, (CtxIndexColorModel)colorModel, hotspot, scale);
        }
        catch (Exception exception) {}
        return pointerIcon;
    }

    /**
     * Copies the palette, zero-extending it when transparentIndex lies past its end, and passes
     * that index in the constructor's third slot. Example: a 16-entry palette and index 16 give a
     * 17-entry palette whose last entry is 0.
     */
    private CtxIndexColorModel makeTransparent(CtxIndexColorModel colorModel, int transparentIndex) {
        int[] palette = new int[colorModel.getMapSize()];
        colorModel.copyPalette(palette);
        palette = Arrays.copyOf(palette, Math.max(palette.length, transparentIndex + 1));
        return new CtxIndexColorModel(palette, null, transparentIndex);
    }

    /**
     * Logs the whole 128-byte buffer as 32 lines of 32 binary digits, one per mask row, for shapes
     * whose sum matched nothing.
     */
    private static void printMask(byte[] bits, int checksum) {
        StringBuilder stringBuilder = new StringBuilder(1044);
        for (int i = 0; i < 128; i += 4) {
            // toBinaryString of a negative byte gives 32 digits from sign extension; zeroPad keeps
            // the last 8, which are that byte's bits.
            stringBuilder.append(PointerUtil_Android.zeroPad(Integer.toBinaryString(bits[i])));
            stringBuilder.append(PointerUtil_Android.zeroPad(Integer.toBinaryString(bits[i + 1])));
            stringBuilder.append(PointerUtil_Android.zeroPad(Integer.toBinaryString(bits[i + 2])));
            stringBuilder.append(PointerUtil_Android.zeroPad(Integer.toBinaryString(bits[i + 3])));
            stringBuilder.append("\n");
        }
        Logger2.debug("PointerUtil", "Icon Sum=" + checksum + ",  Bits:\n" + stringBuilder.toString());
    }

    /**
     * Reduces ARGB pixels to two levels. The brightness histogram of opaque pixels gives a median
     * threshold, then every pixel, masked or not, becomes 1 if at least that bright and 0
     * otherwise.
     */
    private IndexBitmap reduceImage(DirectBitmap image, IndexBitmap mask) {
        int[] imagePixels = image.pixels;
        byte[] maskPixels = mask.pixels;
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        Arrays.fill(this.colorCounts, 0);
        int opaque = 0;
        for (int i = 0; i < size; ++i) {
            // Masked pixels do not shape the threshold.
            if (maskPixels[i] != 0) continue;
            ++this.colorCounts[PointerUtil_Android.brightness(imagePixels[i])];
            ++opaque;
        }
        IndexBitmap result = IndexBitmap.make(width, height);
        byte[] resultPixels = result.pixels;
        int median = PointerUtil_Android.findMedian(this.colorCounts, opaque);
        for (int i = 0; i < size; ++i) {
            int value = PointerUtil_Android.brightness(imagePixels[i]) >= median ? 1 : 0;
            resultPixels[i] = (byte)value;
        }
        return result;
    }

    /**
     * Read on every call, so a settings change applies to the next pointer.
     */
    private boolean shouldTrySystemPointers() {
        return ReceiverConfigManager.getSettings().getUseSystemPointers();
    }

    /**
     * Example: "101" becomes "00000000101", and its last 8 characters "00000101" are returned.
     */
    private static String zeroPad(String bits) {
        bits = ZEROPAD + bits;
        int length = bits.length();
        bits = bits.substring(length - 8);
        return bits;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Returns a system icon when system pointers are enabled and the mask sum matches a known
     * shape; otherwise it builds a custom icon. Any exception yields nullCursor.
     */
    @Override
    public PointerIcon getCursor(Bitmap bitmap, Bitmap mask, ColorModel colorModel, CursorPosition hotspot, float scale) {
        try {
            int cursorId = this.shouldTrySystemPointers() ? this.getCursorID(bitmap, mask) : -2;
            if (cursorId == -2) return this.getCustomCursor(bitmap, mask, colorModel, hotspot, scale);
            return PointerIcon.getSystemIcon(this.context, cursorId);
        }
        catch (Exception exception) {
            return PointerUtil.nullCursor;
        }
    }

    /**
     * Same luma weights as brightness(int), with red, green and blue for a palette index read from
     * the colour model.
     */
    private static int brightness(int index, CtxIndexColorModel colorModel) {
        return (colorModel.getRed(index) * 299 + colorModel.getGreen(index) * 587 + colorModel.getBlue(index) * 114) / 1000;
    }

    /**
     * The two-level path is used when there is no colour model, when any masked pixel has a
     * non-zero image value, or when the opaque count exceeds 0x1000000. With no colour model only
     * type 1 images can be reduced, and other types give nullCursor.
     */
    private PointerIcon getCursor(IndexBitmap image, IndexBitmap mask, CtxIndexColorModel colorModel, CursorPosition hotspot, float scale) {
        PointerAttributes pointerAttributes = new PointerAttributes(image, mask);
        IndexBitmap combined;
        if (colorModel == null || pointerAttributes.invertedCount > 0 || pointerAttributes.opaqueCount > 0x1000000) {
            IndexBitmap reduced;
            if (colorModel != null) {
                reduced = this.reduceImage(image, mask, colorModel);
            } else if (image.getType() == 1) {
                reduced = this.reduceImage(image, mask);
            } else {
                return PointerUtil.nullCursor;
            }
            // The attributes were counted on the original image; combineBitmapsMono reads only
            // their opaque and inverted counts.
            combined = this.combineBitmapsMono(reduced, mask, pointerAttributes);
            // reduceImage can return the image itself when the model already has two or three
            // entries, so only a newly made bitmap is released.
            if (reduced != image) {
                reduced.release();
            }
            colorModel = monoColorModel;
        } else {
            combined = this.combineBitmapsColor(image, mask, pointerAttributes);
            // The rarest index is the entry combineBitmapsColor wrote into every masked pixel, so
            // it is the one handed to makeTransparent.
            int transparentIndex = pointerAttributes.rarestIndex;
            if (transparentIndex >= 0) {
                colorModel = this.makeTransparent(colorModel, transparentIndex);
            }
        }
        int width = combined.getWidth();
        int height = combined.getHeight();
        // Mono and colour results both end as ARGB ints before the Android bitmap is created.
        DirectBitmap directBitmap = DirectBitmap.make(width, height, 6);
        PointerUtil_Android.copyIndexBitmapToDirectBitmap(combined, directBitmap, colorModel);
        android.graphics.Bitmap.Config config = android.graphics.Bitmap.Config.ARGB_8888;
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(directBitmap.pixels, 0, width, width, height, config);
        // Scaling only ever enlarges, by more than 10 percent, rounded to the nearest pixel. The
        // hotspot is multiplied by scale only when the bitmap is resized.
        if ((double)scale > 1.1) {
            // Example: a 32x32 pointer at scale 1.5 becomes (int)48.5 = 48 pixels square and
            // hotspot (4,2) becomes (6,3); at 1.05 neither changes.
            bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, (int)(width * scale + 0.5), (int)(height * scale + 0.5), true);
        }
        PointerIcon pointerIcon = this.getCursor(bitmap, hotspot, (double)scale > 1.1 ? scale : 1.0f);
        // Only combined is released here; reduced was freed above, and the caller's image and mask
        // are left alone.
        combined.release();
        return pointerIcon;
    }

    // Packs the last 1024 mask pixels into one bit each
    private int getCursorID(DirectBitmap mask, int pixelCount) {
        int[] pixels = mask.pixels;
        // Starting 1024 pixels from the end reads a 32x32 mask whole and a 32x64 one from row 32.
        // Bits fill most significant first, so the leftmost pixel of each group of 8 lands in bit
        // 7.
        int pos = pixelCount - 1024;
        for (int i = 0; i < 128; ++i) {
            int bits = 0;
            for (int j = 0; j < 8; ++j) {
                bits <<= 1;
                if (pixels[pos++] != 0) {
                    bits |= 1;
                }
            }
            this.monoPixels[i] = (byte)bits;
        }
        // The packed bytes stay in monoPixels, so printMask can log them when no sum matches.
        return PointerUtil_Android.getCursorID(this.monoPixels);
    }

    // Packs the last 1024 mask pixels into one bit each
    private int getCursorID(IndexBitmap mask, int pixelCount) {
        byte[] pixels = mask.pixels;
        // Same packing as the DirectBitmap version: any non-zero byte sets its bit, so pixels
        // 1,0,0,0,0,0,0,1 pack to 0x81.
        int pos = pixelCount - 1024;
        for (int i = 0; i < 128; ++i) {
            int bits = 0;
            for (int j = 0; j < 8; ++j) {
                bits <<= 1;
                if (pixels[pos++] != 0) {
                    bits |= 1;
                }
            }
            this.monoPixels[i] = (byte)bits;
        }
        return PointerUtil_Android.getCursorID(this.monoPixels);
    }

    /**
     * Same thresholding as the ARGB version, but each pixel's colour comes from the image's own
     * int palette; reached only for type 1 images without a colour model.
     */
    private IndexBitmap reduceImage(IndexBitmap image, IndexBitmap mask) {
        byte[] imagePixels = image.pixels;
        byte[] maskPixels = mask.pixels;
        int[] palette = image.getIntPalette();
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        Arrays.fill(this.colorCounts, 0);
        int opaque = 0;
        for (int i = 0; i < size; ++i) {
            if (maskPixels[i] != 0) continue;
            ++this.colorCounts[PointerUtil_Android.brightness(palette[imagePixels[i]])];
            ++opaque;
        }
        IndexBitmap result = IndexBitmap.make(width, height);
        byte[] resultPixels = result.pixels;
        int median = PointerUtil_Android.findMedian(this.colorCounts, opaque);
        for (int i = 0; i < size; ++i) {
            int value = PointerUtil_Android.brightness(palette[imagePixels[i]]) >= median ? 1 : 0;
            resultPixels[i] = (byte)value;
        }
        return result;
    }

    // Maps checksums of known cursor shapes to Android system pointer types
    private static int getCursorID(byte[] bits) {
        // The lookup uses the sum alone, so any mask with the same sum gets the same pointer;
        // several sums map to one type.
        int checksum = PointerUtil_Android.getCursorChecksum(bits);
        switch (checksum) {
            case -1146: {
                return 1013;
            }
            case -1133: 
            case -185: 
            case -115: 
            case -99: 
            case -71: 
            case 69: 
            case 79: 
            case 174: 
            case 262: 
            case 270: 
            case 353: 
            case 555: {
                return 1000;
            }
            case -1037: {
                return 1016;
            }
            case -1011: {
                return 1014;
            }
            case -967: {
                return 1015;
            }
            case -959: 
            case 296: 
            case 854: {
                return 1004;
            }
            case -886: 
            case -93: 
            case 184: 
            case 383: 
            case 412: {
                return 1007;
            }
            case -864: {
                return 1017;
            }
            case -738: 
            case 85: 
            case 338: 
            case 349: 
            case 610: 
            case 814: {
                return 1000;
            }
            case -528: {
                return 1015;
            }
            case -400: 
            case 10: 
            case 148: {
                return 1016;
            }
            case -368: {
                return 1008;
            }
            case -329: 
            case 131: 
            case 231: 
            case 690: {
                return 1015;
            }
            case -293: {
                return 1014;
            }
            case -214: 
            case 135: 
            case 540: {
                return 1002;
            }
            case -205: {
                return 1017;
            }
            case -158: 
            case -154: 
            case 2: 
            case 154: {
                return 1014;
            }
            case -152: 
            case -19: 
            case 130: 
            case 584: {
                return 1017;
            }
            case -132: {
                return 1016;
            }
            case -13: 
            case 133: 
            case 136: 
            case 323: 
            case 392: 
            case 450: 
            case 506: 
            case 590: 
            case 731: 
            case 732: 
            case 737: 
            case 764: 
            case 767: 
            case 772: 
            case 836: 
            case 900: {
                return 1004;
            }
            case 15: 
            case 446: {
                return 1007;
            }
            case 42: 
            case 43: 
            case 317: {
                return 1008;
            }
            case 225: {
                return 1002;
            }
        }
        // No match: the packed mask is logged at debug level, and -2 tells the caller to build a
        // custom icon.
        PointerUtil_Android.printMask(bits, checksum);
        return -2;
    }

    /**
     * If the model's size already equals 2, or 3 when it has an alpha pixel, the same image object
     * is returned and no new bitmap is made.
     */
    private IndexBitmap reduceImage(IndexBitmap image, IndexBitmap mask, CtxIndexColorModel colorModel) {
        int alphaPixel = colorModel.getAlphaPixel();
        int mapSize = colorModel.getMapSize();
        int monoSize = alphaPixel < 0 ? 2 : 3;
        if (mapSize == monoSize) {
            return image;
        }
        byte[] imagePixels = image.pixels;
        byte[] maskPixels = mask.pixels;
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        Arrays.fill(this.colorCounts, 0);
        int opaque = 0;
        for (int i = 0; i < size; ++i) {
            if (maskPixels[i] != 0) continue;
            // & 0xFF keeps indices above 127 positive before the palette lookup.
            ++this.colorCounts[PointerUtil_Android.brightness(imagePixels[i] & 0xFF, colorModel)];
            ++opaque;
        }
        IndexBitmap result = IndexBitmap.make(width, height);
        byte[] resultPixels = result.pixels;
        int median = PointerUtil_Android.findMedian(this.colorCounts, opaque);
        for (int i = 0; i < size; ++i) {
            // Unlike the other reductions, masked pixels keep their original index here, so
            // combineBitmapsMono can still tell zero from non-zero image values among them.
            if (maskPixels[i] == 0) {
                int value = PointerUtil_Android.brightness(imagePixels[i] & 0xFF, colorModel) >= median ? 1 : 0;
                resultPixels[i] = (byte)value;
                continue;
            }
            resultPixels[i] = imagePixels[i];
        }
        return result;
    }

    /**
     * Direct-colour pointers keep full colour unless some masked pixel has a non-zero value. In
     * that case they are reduced to two levels and sent through the indexed path with the mono
     * palette.
     */
    private PointerIcon getCursor(DirectBitmap image, IndexBitmap mask, ColorModel colorModel, CursorPosition hotspot, float scale) {
        PointerAttributes pointerAttributes = new PointerAttributes(image, mask);
        if (pointerAttributes.invertedCount > 0) {
            IndexBitmap reduced = this.reduceImage(image, mask);
            // The original mask is reused, and the attribute counts are taken again on the reduced
            // image in that call.
            PointerIcon pointerIcon = this.getCursor(reduced, mask, monoColorModel, hotspot, scale);
            reduced.release();
            return pointerIcon;
        }
        DirectBitmap combined = this.combineBitmapsDirect(image, mask, pointerAttributes);
        int width = combined.getWidth();
        int height = combined.getHeight();
        android.graphics.Bitmap.Config config = android.graphics.Bitmap.Config.ARGB_8888;
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(combined.pixels, 0, width, width, height, config);
        if ((double)scale > 1.1) {
            bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, (int)(width * scale + 0.5), (int)(height * scale + 0.5), true);
        }
        PointerIcon pointerIcon = this.getCursor(bitmap, hotspot, (double)scale > 1.1 ? scale : 1.0f);
        combined.release();
        return pointerIcon;
    }

    /**
     * Hotspot coordinates are multiplied by the same factor as the bitmap, or by 1 when it was not
     * resized.
     */
    private PointerIcon getCursor(android.graphics.Bitmap bitmap, CursorPosition hotspot, float scale) {
        return PointerIcon.create(bitmap, hotspot.getX() * scale, hotspot.getY() * scale);
    }

    /**
     * Only the call with all three ints -1 and a null hotspot returns system icon type 0; every
     * other lookup returns null.
     */
    @Override
    public PointerIcon getCursor(int cacheId, int cacheSlot, int cacheSize, CursorPosition hotspot) {
        if (cacheId == -1 && cacheSlot == -1 && cacheSize == -1 && hotspot == null) return PointerIcon.getSystemIcon(this.context, 0);
        return null;
    }

    /**
     * Stores nothing, so a cursor passed here is never returned by the cache lookup.
     */
    @Override
    public void putCursor(int cacheId, int cacheSlot, int cacheSize, CursorPosition hotspot, PointerIcon pointerIcon) {
    }

    /**
     * Nothing to clear; the reused buffers are refilled by each call.
     */
    @Override
    public void reset() {
    }

    /**
     * Counts are gathered in one pass: opaque pixels (mask 0) feed a 256-bucket histogram, and
     * masked pixels with a non-zero image value count as inverted. The rarest bucket is the first
     * with the smallest count; with indices 0 to 15 in use it is 16, the first unused one.
     */
    private static final class PointerAttributes {
        final int[] colorHistogram;
        final int opaqueCount;
        final int invertedCount;
        /**
         * distinctCount is read only by toString.
         */
        final int distinctCount;
        final int rarestIndex;

        PointerAttributes(IndexBitmap image, IndexBitmap mask) {
            this.colorHistogram = new int[256];
            int width = image.getWidth();
            int height = image.getHeight();
            int size = width * height;
            if (mask.getWidth() != width || image.getHeight() != height) {
                throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
            }
            byte[] imagePixels = image.pixels;
            byte[] maskPixels = mask.pixels;
            int opaque = 0;
            int inverted = 0;
            for (int i = 0; i < size; ++i) {
                if (maskPixels[i] == 0) {
                    // & 0xFF sends indices above 127 to buckets 128 to 255.
                    ++this.colorHistogram[imagePixels[i] & 0xFF];
                    ++opaque;
                    continue;
                }
                // Masked pixels with image 0 are plain transparent and are not counted.
                if (imagePixels[i] == 0) continue;
                ++inverted;
            }
            int rarest = 0;
            int distinct = 0;
            for (int i = 0; i < this.colorHistogram.length; ++i) {
                if (this.colorHistogram[i] > 0) {
                    ++distinct;
                }
                // The strict comparison keeps the earliest bucket among equal minimum counts.
                if (this.colorHistogram[i] >= this.colorHistogram[rarest]) continue;
                rarest = i;
            }
            this.opaqueCount = opaque;
            this.invertedCount = inverted;
            this.distinctCount = distinct;
            this.rarestIndex = rarest;
        }

        @Override
        public String toString() {
            return this.opaqueCount + "(" + this.distinctCount + " distinct), " + this.invertedCount + " inverted";
        }

        /**
         * For ARGB images the histogram is keyed by brightness, so rarestIndex is a brightness
         * value; the direct getCursor path does not read it.
         */
        PointerAttributes(DirectBitmap image, IndexBitmap mask) {
            this.colorHistogram = new int[256];
            int width = image.getWidth();
            int height = image.getHeight();
            int size = width * height;
            if (mask.getWidth() != width || image.getHeight() != height) {
                throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
            }
            int[] imagePixels = image.pixels;
            byte[] maskPixels = mask.pixels;
            int opaque = 0;
            int inverted = 0;
            for (int i = 0; i < size; ++i) {
                if (maskPixels[i] == 0) {
                    ++this.colorHistogram[PointerUtil_Android.brightness(imagePixels[i])];
                    ++opaque;
                    continue;
                }
                if (imagePixels[i] == 0) continue;
                ++inverted;
            }
            int rarest = 0;
            int distinct = 0;
            for (int i = 0; i < this.colorHistogram.length; ++i) {
                if (this.colorHistogram[i] > 0) {
                    ++distinct;
                }
                if (this.colorHistogram[i] >= this.colorHistogram[rarest]) continue;
                rarest = i;
            }
            this.opaqueCount = opaque;
            this.invertedCount = inverted;
            this.distinctCount = distinct;
            this.rarestIndex = rarest;
        }
    }

}
