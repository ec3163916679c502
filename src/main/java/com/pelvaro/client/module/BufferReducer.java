/*
 * Compressor contract: init sizes the state, and reduce compresses either a queued write or a
 * given byte range into a RedExOutputBuffer, returning a boolean.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;

abstract class BufferReducer {

    public abstract void init(int i, int j);

    public abstract boolean reduce(VirtualWriteQueue virtualwritequeue, RedExOutputBuffer redexoutputbuffer, WDContext wdcontext, HighThroughputContext highthroughputcontext);

    public abstract boolean reduce(byte buffer[], int i, int j, VirtualWriteQueue virtualwritequeue, RedExOutputBuffer redexoutputbuffer, WDContext wdcontext, HighThroughputContext highthroughputcontext);
}
