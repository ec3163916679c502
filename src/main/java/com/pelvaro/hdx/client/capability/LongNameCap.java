package com.pelvaro.hdx.client.capability;

public class LongNameCap extends FlagCapability {
    /**
     * Its only state is the ID, set here.
     */
    public LongNameCap() {
        gID = CAPABILITY_LONG_UNICODE_USERNAME_SUPPORT;
    }

    public LongNameCap(byte[] array, int offset) {
        this();
    }
}
