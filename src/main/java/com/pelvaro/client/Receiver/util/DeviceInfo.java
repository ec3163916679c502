package com.pelvaro.client.Receiver.util;

import android.os.Build;

import com.pelvaro.hdx.client.DeviceIdHolder;

import java.util.UUID;

/**
 * The device's id and name as the app sends them to stores, and the transaction id that ties the
 * requests of one launch together (the Citrix-TransactionId header).
 */
public final class DeviceInfo {

    private static volatile String transactionId;

    private DeviceInfo() {
    }

    /** The id that DeviceIdHolder.initDeviceId set up at start. */
    public static String getDeviceId() {
        return DeviceIdHolder.getInstance().getDeviceId();
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /** Starts a new transaction: later getTransactionId calls return the new id. */
    public static String generateTransactionId() {
        transactionId = UUID.randomUUID().toString();
        return transactionId;
    }

    /** The current transaction's id; the first call starts one. */
    public static String getTransactionId() {
        String current = transactionId;
        return current != null ? current : generateTransactionId();
    }
}
