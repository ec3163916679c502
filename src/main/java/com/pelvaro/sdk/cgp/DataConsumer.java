package com.pelvaro.sdk.cgp;

/** Takes what a CGP session delivers: whether its channel opened, and the channel's data. */
public interface DataConsumer {
    void connectionOpenResponse(boolean opened);

    void consumeData(byte[] data, int offset, int length);
}
