package com.pelvaro.client.module;

/** Result of one V3Coder.expand() call: the expanded bytes lie in data[start, start + length). */
final class V3ExpandedData {
    int nrOfBytesConsumed;
    int start;
    int length;
    byte[] data;
}
