/*
 * Declares one method that returns an IMediaCodecWrapper for H264 decoding.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

public interface IMediaCodecFactory {
    IMediaCodecWrapper createMediaCodecH264Decoder();
}
