package com.pelvaro.client.module.vd.videomixingoverlaysdk;

/**
 * What a decoder tells its overlay thread: a new output size, and that it stopped.
 */
public interface H264DecoderCallback {
    void handleDecoderFormatChange(int width, int height);

    void handleDecoderStopped();
}
