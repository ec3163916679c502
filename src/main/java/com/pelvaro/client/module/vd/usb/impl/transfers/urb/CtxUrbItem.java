package com.pelvaro.client.module.vd.usb.impl.transfers.urb;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One URB of a transfer request: its 1-based item id, the native URB pointer, its data and
 * whether the kernel reported it done.
 */
public class CtxUrbItem {
    public int urbItemId;
    public long urbPointerAddress;
    public ByteBuffer itemData;
    public final AtomicBoolean transferSuccess = new AtomicBoolean(false);
}
