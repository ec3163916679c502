/*
 * Stand-in for the Vorbis decoder of the vendor's modified libgdx audio extension (a native,
 * JNI-backed decoder that no registry serves). It declares the members the audio channel calls.
 * Its native library is not on this machine, so c() reports false and the audio channel's CanLoad
 * gate leaves the channel off; the native methods are never reached then.
 */
package com.badlogic.gdx.audio.io;

import java.nio.ByteBuffer;

public class VorbisDecoder {
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("gdx-audio");
            loaded = true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            loaded = false;
        }
    }

    /** Native decoder handle. */
    public final long a;

    /** Whether the native decoder library loaded. */
    public static boolean c() {
        return loaded;
    }

    /** Opens a decoder over the ring buffer, whose valid data ends at tail. */
    public VorbisDecoder(ByteBuffer ring, int tail, int capacity) {
        a = openBuffer(ring, tail, capacity);
    }

    private native long openBuffer(ByteBuffer ring, int tail, int capacity);

    /** Moves the end of valid data in the ring buffer. */
    public native void a(int tail);

    public native int readSamplesV5(long handle, short[] samples, int numSamples);

    /** Releases the decoder. */
    public native void b();

    /** Wakes a read blocked waiting for data and closes the decoder. */
    public native void forceClose();
}
