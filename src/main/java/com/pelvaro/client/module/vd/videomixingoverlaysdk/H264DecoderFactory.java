package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.view.Surface;

/**
 * Makes the overlay's H.264 decoders over the platform codec (MediaCodecFactory).
 */
public class H264DecoderFactory implements IDecoderFactory {
    private final IMediaCodecFactory mMediaCodecFactory = new MediaCodecFactory();

    /** The overlay thread passes the stream's width and height as the first two arguments. */
    @Override
    public IDecoder createDecoder(int width, int height, H264DecoderCallback dataCallback, Surface surface) {
        return new H264Decoder(mMediaCodecFactory, width, height, dataCallback, surface);
    }
}
