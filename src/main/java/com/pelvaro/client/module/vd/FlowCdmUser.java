package com.pelvaro.client.module.vd;

/**
 * FlowCdmUser
 *
 * Flow control values of the CDM flow type.
 */
public interface FlowCdmUser {
    /**
     * Byte counts and window sizes used by the CDM flow type.
     */
    public int getMaxByteCount();
    public int getMaxByteCount2();
    public int getMaxWindowSize();
    public int getMaxWindowSize2();
}
