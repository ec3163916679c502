package com.pelvaro.client.module;

/** Result of one V3Coder.reduce() call: input bytes consumed and compressed bytes written. */
final class V3ReducedData {
    int nrOfBytesConsumed;
    int nrOfBytesGenerated;
}
