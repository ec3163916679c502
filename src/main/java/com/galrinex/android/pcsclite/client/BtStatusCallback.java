package com.galrinex.android.pcsclite.client;

/**
 * Receives the state of the Bluetooth reader connection from the PC/SC service.
 */
public interface BtStatusCallback {
    /** The Bluetooth status service is bound; the reader may be asked about its connection. */
    void onBtStatusBound(BtReader reader);

    void onBtStatusUnbound();

    void onBluetoothReaderConnected(String btAddress);

    void onBluetoothReaderDisconnected(String btAddress);

    void onBluetoothReaderFailedToConnectTo(String btAddress, int failureReason);

    void onBluetoothReaderConnectionProgressTo(String btAddress, int percentageProgress);
}
