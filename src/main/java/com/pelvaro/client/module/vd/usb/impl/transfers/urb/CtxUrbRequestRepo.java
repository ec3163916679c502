package com.pelvaro.client.module.vd.usb.impl.transfers.urb;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide store of URB repo items keyed by an integer id; static, so it outlives any single
 * instance.
 */
public class CtxUrbRequestRepo {

    /*
     * All urb repo items are stored in this concurrent hash table.
     */
    private static ConcurrentHashMap<Integer, CtxUsbUrbRepoItem> urbRequestRepo =
            new ConcurrentHashMap<Integer, CtxUsbUrbRepoItem>();


    public static ConcurrentHashMap<Integer, CtxUsbUrbRepoItem> getUrbRequestRepo() {
        return urbRequestRepo;
    }
}
