/*
 * Sink for a byte stream: takes data slices, one final status (normal, exception or internal) with
 * its cause, and warnings.
 */
package com.pelvaro.client.module;

public interface DataConsumer {
    public static final int ERR_EXCEPTION = 1;
    public static final int ERR_INTERNAL = 2;
    public static final int ERR_NORMAL = 0;

    void consumeData(byte[] buf, int off, int sz) throws Exception;
    void endConsuming(int error, Throwable cause);
    void warn(Throwable cause);
}
