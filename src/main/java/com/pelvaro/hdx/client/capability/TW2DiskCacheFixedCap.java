package com.pelvaro.hdx.client.capability;

/** Thinwire 2 persistent disk cache support, announced by its 4-byte header alone. */
public class TW2DiskCacheFixedCap extends FlagCapability {
    public TW2DiskCacheFixedCap() {
        gID = CAPABILITY_TW2_DISK_CACHE;
    }

    public TW2DiskCacheFixedCap(byte[] array, int offset) {
        this();
    }
}
