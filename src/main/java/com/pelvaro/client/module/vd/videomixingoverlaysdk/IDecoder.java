package com.pelvaro.client.module.vd.videomixingoverlaysdk;

public interface IDecoder {
    /**
     * Values below 100 are lifecycle states, 100s mean decoding is in progress, and 200s are
     * errors; callers use toInt, so the numbers must stay stable.
     */
    public static enum DecoderState {
        DECODER_SUCCESS(0),                             /* when function call finished successfully */
        DECODER_CREATED(1),                             /* when H264 decoder state is created */
        DECODER_I_FRAME_REQUIRED(2),                    /* when H264 expects I Frame */
        DECODER_STOPPED(3),                             /* when H264 decoder is stopped */
        DECODER_DECODING(100),                          /* when H264 buffer already MediaCodec Input Buffer Queue and hasn't outputted yet */
        DECODER_DECODING_TRY_AGAIN(101),                /* when MediaCodec Input Buffer Queue wasn't been already available */
        DECODER_ERROR_NOT_CREATED(200),                 /* when I Frame parsed before creation of decoder */
        DECODER_ERROR_UNEXPECTED(210);                  /* any other error */

        private int value;
        DecoderState(int value) {
            this.value = value;
        }
        public int toInt() {
            return value;
        }
    }

    DecoderState getDecoderState();
    void putEncodedBuffer(VideoBuffer encodedBuffer);
    void startDecoder();
    void stopDecoder();
}
