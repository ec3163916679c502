/*
 * Flag capability with ID 9; its parsing constructor ignores the bytes and offset.
 */
package com.pelvaro.hdx.client.capability;

public class LongNameCap extends FlagCapability {
    public LongNameCap() {
        gID = 9;
    }

    public LongNameCap(byte[] array, int offset) {
        this();
    }
}
