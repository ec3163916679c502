/*
 * Declares getters for two window sizes and for the two matching maximum window sizes.
 */
package com.pelvaro.client.module.vd;

public interface FlowAckUser {
    public int getWindowSize();
    public int getWindowSize2();
    public int getMaxWindowSize();
    public int getMaxWindowSize2();
}
