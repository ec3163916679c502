/*
 * Loads the native libraries for the detected CPU architecture once, in the static initializer,
 * before the native unencrypt can run. Checks go from most to least specific: ARM64, then ARMv7
 * NEON, then generic ARM, then x64, then x86. If none match, nothing is loaded.
 */
package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.util.CPUFeatureHelper;

import app.logging2.Logger2;

class NativeDecryptor {
    
    static {
        Logger2.debug(NativeDecryptor.class.getSimpleName(), "Loading libraries");

        // Only the first matching branch runs, so a CPU that reports several features loads a
        // single pair of libraries.
        if (CPUFeatureHelper.isARM64()) {
            System.loadLibrary("ctxsjpegarm64");
            System.loadLibrary("nativeicaarm64");
        } else if (CPUFeatureHelper.isARMv7Neon()){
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
    
    // Decrypts data in place and returns the updated last-read byte for the next call
    public static native byte unencrypt(byte[] data, int offset, int length, byte gSeed, byte lastByte);
}
