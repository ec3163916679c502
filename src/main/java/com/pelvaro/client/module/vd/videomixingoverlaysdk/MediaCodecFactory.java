/*
 * Produces a new MediaCodecH264Decoder each time a decoder is requested.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

public class MediaCodecFactory implements IMediaCodecFactory {

    @Override
    public IMediaCodecWrapper createMediaCodecH264Decoder() {
        return new MediaCodecH264Decoder();
    }
}
