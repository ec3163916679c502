package com.pelvaro.client.module.vd.MultiMedia;

import app.logging2.Logger2;

/**
 * The webcam's H.264 encoder: the native OpenH264 library ("openh264utils") behind a handle.
 * Where the library is not present, no encoder is made (handle 0) and nothing is encoded.
 */
class Openh264UtilsWrapper {
    private static final String TAG = "MMA: Openh264UtilsWrapper";
    private static final boolean LOADED = load();

    private static boolean load() {
        try {
            System.loadLibrary("openh264utils");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Logger2.info(TAG, "H.264 encoder library not available: " + e.getMessage());
            return false;
        }
    }

    /** A new encoder for I420 frames of this size; 0 when there is none. */
    long createEncoder(int width, int height, int frameRate, int bitRate) {
        return LOADED ? nativeCreateEncoder(width, height, frameRate, bitRate) : 0;
    }

    /** One I420 frame encoded as H.264 NAL units; null without an encoder. */
    byte[] encode(long encoder, byte[] i420, int width, int height) {
        return LOADED && encoder != 0 ? nativeEncode(encoder, i420, width, height) : null;
    }

    private static native long nativeCreateEncoder(int width, int height, int frameRate, int bitRate);

    private static native byte[] nativeEncode(long encoder, byte[] i420, int width, int height);
}
