package com.pelvaro.hdx.client.capability;

public final class MTUCap extends FlagCapability {
    /**
     * Content is only the ID, assigned here.
     */
    public MTUCap() {
        gID = CAPABILITY_MTU;
    }

    public MTUCap(byte[] array, int offset) {
        this();
    }
}
