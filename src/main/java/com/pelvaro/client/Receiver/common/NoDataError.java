package com.pelvaro.client.Receiver.common;

/**
 * Reported through a stream's error channel when a lookup finds no data to emit.
 */
public class NoDataError extends Exception {

    public NoDataError() {
        super("No data");
    }
}
