package com.pelvaro.hdx.client.capability;

/** NSAP channel support, announced by its 4-byte header alone. */
public class NSAPCapability extends FlagCapability {
    public NSAPCapability() {
        gID = CAPABILITY_NSAP_SUPPORTED;
    }

    public NSAPCapability(byte[] array, int offset) {
        this();
    }
}
