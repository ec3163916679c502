package com.pelvaro.hdx.client.capability;

/**
 * Header-only capability with id 41: the client supports the NSAP channel.
 */
public final class NSAPCapability extends FlagCapability {
    public NSAPCapability() {
        gID = CAPABILITY_NSAP_SUPPORTED;
    }

    public NSAPCapability(byte[] array, int offset) {
        this();
    }
}
