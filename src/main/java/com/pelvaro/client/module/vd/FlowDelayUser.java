package com.pelvaro.client.module.vd;

/**
 * Flow control values of the delay flow type.
 */
public interface FlowDelayUser {
    /**
     * The time this channel wishes to delay between transmitting each block of
     * information.
     */
    public int getDelayTime();
}
