/*
 * Works on whole planes held in byte arrays. convertToI420 copies the three planes of a camera
 * image into tightly packed Y, U and V arrays; rotate and scale then map those arrays to new ones,
 * and each step returns a new YuvFrame. Chroma planes are always half the luma size rounded up, so
 * a 641x481 frame has 321x241 chroma planes, and rotate and scale recompute that size for their
 * result.
 */
package com.pelvaro.sdk.webcam;

import android.media.Image;

import com.pelvaro.sdk.webcam.entities.YuvFrame;

import java.nio.ByteBuffer;

/**
 * Camera frame helpers for webcam redirection: YUV_420_888 images to I420, rotation by quarter
 * turns and resizing.
 */
public class YuvUtils {

    /** Copies the image's three planes, whatever their row and pixel strides, into an I420 frame. */
    public YuvFrame convertToI420(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] y = copyPlane(planes[0], width, height);
        byte[] u = copyPlane(planes[1], (width + 1) / 2, (height + 1) / 2);
        byte[] v = copyPlane(planes[2], (width + 1) / 2, (height + 1) / 2);
        return new YuvFrame(width, height, y, u, v);
    }

    /**
     * Reads by absolute index, so the buffer's position is untouched. For rowStride 648 and
     * pixelStride 2, row 1 column 3 comes from index 654, and the padding and interleaved bytes in
     * between are skipped.
     */
    private static byte[] copyPlane(Image.Plane plane, int width, int height) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // The result is packed, one byte per pixel with no row padding.
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[row * width + col] = buffer.get(row * rowStride + col * pixelStride);
            }
        }
        return out;
    }

    /** Rotates the frame clockwise by 90, 180 or 270 degrees; other angles return it as it is. */
    public YuvFrame rotate(YuvFrame frame, int degrees) {
        // Negative angles and 360 are not normalised, so they also return the same frame object.
        if (degrees != 90 && degrees != 180 && degrees != 270) {
            return frame;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // Quarter turns swap width and height, and the chroma planes are rotated using their own
        // half sizes.
        boolean swap = degrees != 180;
        return new YuvFrame(swap ? height : width, swap ? width : height,
                rotatePlane(frame.getY(), width, height, degrees),
                rotatePlane(frame.getU(), chromaWidth, chromaHeight, degrees),
                rotatePlane(frame.getV(), chromaWidth, chromaHeight, degrees));
    }

    private static byte[] rotatePlane(byte[] plane, int width, int height, int degrees) {
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int target;
                if (degrees == 90) {
                    // Source row r becomes output column height-1-r. For a 4x2 plane the top-left
                    // pixel lands at index 1, the top-right corner of the 2-wide result.
                    target = col * height + (height - 1 - row);
                } else if (degrees == 180) {
                    target = (height - 1 - row) * width + (width - 1 - col);
                } else {
                    // Source (0,0) goes to the last output row, first column; for a 4x2 plane that
                    // is index 6.
                    target = (width - 1 - col) * height + row;
                }
                out[target] = plane[row * width + col];
            }
        }
        return out;
    }

    /**
     * Resizes the frame to width x height by picking the nearest source pixel; filterMode names
     * the caller's preferred filter and does not change the result here.
     */
    public YuvFrame scale(YuvFrame frame, int width, int height, int filterMode) {
        // The same size returns the input frame itself, not a copy.
        if (frame.getWidth() == width && frame.getHeight() == height) {
            return frame;
        }
        int srcChromaWidth = (frame.getWidth() + 1) / 2;
        int srcChromaHeight = (frame.getHeight() + 1) / 2;
        return new YuvFrame(width, height,
                scalePlane(frame.getY(), frame.getWidth(), frame.getHeight(), width, height),
                scalePlane(frame.getU(), srcChromaWidth, srcChromaHeight, (width + 1) / 2, (height + 1) / 2),
                scalePlane(frame.getV(), srcChromaWidth, srcChromaHeight, (width + 1) / 2, (height + 1) / 2));
    }

    private static byte[] scalePlane(byte[] plane, int srcWidth, int srcHeight, int width, int height) {
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++) {
            // Integer division floors, so each output row takes the source row at or before its
            // scaled position; halving 480 rows maps output row 5 to source row 10.
            int srcRow = row * srcHeight / height;
            for (int col = 0; col < width; col++) {
                // Columns map the same way, so an upscale repeats source pixels and a downscale
                // skips them.
                out[row * width + col] = plane[srcRow * srcWidth + col * srcWidth / width];
            }
        }
        return out;
    }
}
