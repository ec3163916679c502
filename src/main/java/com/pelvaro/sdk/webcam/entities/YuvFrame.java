package com.pelvaro.sdk.webcam.entities;

/**
 * A planar I420 frame: the full-size Y plane, then the quarter-size U and V planes.
 */
public class YuvFrame {
    private final int width;
    private final int height;
    private final byte[] y;
    private final byte[] u;
    private final byte[] v;

    public YuvFrame(int width, int height, byte[] y, byte[] u, byte[] v) {
        this.width = width;
        this.height = height;
        this.y = y;
        this.u = u;
        this.v = v;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getY() {
        return y;
    }

    public byte[] getU() {
        return u;
    }

    public byte[] getV() {
        return v;
    }

    /** The frame as one I420 buffer: Y, then U, then V. */
    public byte[] asArray() {
        byte[] out = new byte[y.length + u.length + v.length];
        System.arraycopy(y, 0, out, 0, y.length);
        System.arraycopy(u, 0, out, y.length, u.length);
        System.arraycopy(v, 0, out, y.length + u.length, v.length);
        return out;
    }
}
