package com.pelvaro.hdx.client.capability;

/**
 * Header-only capability with id 12: the graphics channel's disk cache with a fixed layout.
 */
public final class TW2DiskCacheFixedCap extends FlagCapability {
    public TW2DiskCacheFixedCap() {
        gID = CAPABILITY_TW2_DISK_CACHE;
    }

    public TW2DiskCacheFixedCap(byte[] array, int offset) {
        this();
    }
}
