/*
 * Holds one NALU's bytes and the count of them that are valid.
 */
package com.pelvaro.client.module.vd.thinwire.two.mediacodec;

public class H264Nalu {
    final int length;
    final byte[] data;

    public H264Nalu(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
