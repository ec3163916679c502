/*
 * Receives Bluetooth reader status events from the remote PC/SC service over binder and forwards
 * each one to the app's BtStatusCallback. BtReader supplies that callback and an optional Activity
 * through register. Each event method drops the event when no callback is registered. Otherwise it
 * posts the call to the Activity's UI thread, or makes it directly on the calling binder thread
 * when no Activity was given. Events that carry no reader address use the address last recorded by
 * setLastBtAddress, which BtReader.connect sets before each connect request.
 */
package com.galrinex.android.pcsclite.client;

import android.app.Activity;
import android.os.IBinder;
import android.os.RemoteException;

import com.galrinex.android.pcsc.IRemotePcscClientBtStatusCallback;

/**
 * Implementation of the Bt PCSC Service's callback for wrappers to register via
 * BtReader
 */
public class BtClientCallback extends IRemotePcscClientBtStatusCallback.Stub implements
        IBinder.DeathRecipient {

    private static final String TAG = "galriNex (client)";

    public BtClientCallback() {
    }

    /**
     * Overrides IRemotePcscClientBtStatusCallback.Stub.clientVersion
     * 
     * @return the version of this binary
     */
    @Override
    public int clientVersion() {
        // Fixed version value reported to the service; every call returns the same number.
        return 100663296;
    }

    /**
     * Overrides IBinder.DeathRecipient.binderDied
     */
    @Override
    public void binderDied() {

    }

    /**
     * Static, so all instances share it. It stays null until BtReader.connect records an address,
     * and it supplies the address for the failure and progress events that arrive without one.
     */
    private static String btAddressConnectAttempt;
    public static void setLastBtAddress(String btAddress) {
        btAddressConnectAttempt = btAddress;
    }

    @Override
    public synchronized void bluetoothReaderConnected (final String btAddress) throws RemoteException {
        // With nothing registered the event is discarded. With an Activity it is queued on the UI
        // thread; without one the app callback runs on the binder thread that delivered the event.
        if (app != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public synchronized void run() {
                        // The field is read when the Runnable runs, not when it was posted, so an
                        // unregister in between makes the queued event a no-op.
                        final BtStatusCallback callback = app;
                        if (callback != null) {
                            callback.onBluetoothReaderConnected(btAddress);
                        }
                    }
                });
            }
            else {
                app.onBluetoothReaderConnected(btAddress);
            }
        }
    }


    @Override
    public synchronized void bluetoothReaderDisconnected (final String btAddress) throws RemoteException {
        if (app != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public synchronized void run() {
                        final BtStatusCallback callback = app;
                        if (callback != null) {
                            callback.onBluetoothReaderDisconnected(btAddress);
                        }
                    }
                });
            }
            else {
                app.onBluetoothReaderDisconnected(btAddress);
            }
        }
    }


    @Override
    public synchronized void bluetoothReaderFailedToConnect (final int failureReason) throws RemoteException {
        if (app != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public synchronized void run() {
                        final BtStatusCallback callback = app;
                        if (callback != null) {
                            // The address comes from the last connect call, not from the service.
                            // If two connects are issued before a failure arrives, the failure is
                            // reported against the second address.
                            callback.onBluetoothReaderFailedToConnectTo(btAddressConnectAttempt, failureReason);
                        }
                    }
                });
            }
            else {
                app.onBluetoothReaderFailedToConnectTo(btAddressConnectAttempt, failureReason);
            }
        }
    }


    @Override
    public synchronized void bluetoothReaderConnectionProgress (final int percentageProgress) throws RemoteException {
        if (app != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public synchronized void run() {
                        final BtStatusCallback callback = app;
                        if (callback != null) {
                            // Same substitution as for failures: the progress percentage is paired
                            // with the address given to the most recent connect.
                            callback.onBluetoothReaderConnectionProgressTo(btAddressConnectAttempt, percentageProgress);
                        }
                    }
                });
            }
            else {
                app.onBluetoothReaderConnectionProgressTo(btAddressConnectAttempt, percentageProgress);
            }
        }
    }

    @Override
    public synchronized void bluetoothReaderConnectionProgressTo (final String btAddress, final int percentageProgress) throws RemoteException {
        if (app != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public synchronized void run() {
                        final BtStatusCallback callback = app;
                        if (callback != null) {
                            callback.onBluetoothReaderConnectionProgressTo(btAddress, percentageProgress);
                        }
                    }
                });
            }
            else {
                app.onBluetoothReaderConnectionProgressTo(btAddress, percentageProgress);
            }
        }
    }

    @Override
    public synchronized void bluetoothReaderFailedToConnectTo (final String btAddress, final int failureReason) throws RemoteException {
        if (app != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public synchronized void run() {
                        final BtStatusCallback callback = app;
                        if (callback != null) {
                            callback.onBluetoothReaderFailedToConnectTo(btAddress, failureReason);
                        }
                    }

                });
            }
            else {
                app.onBluetoothReaderFailedToConnectTo(btAddress, failureReason);
            }
        }
    }

    /**
     * Both are set together by register and cleared together by unregister; while app is null
     * every incoming event is dropped.
     */
    private BtStatusCallback app;
    private Activity activity;
    /*package private*/ synchronized void register(BtStatusCallback btStatusCallback, Activity activeActivity) {
        app = btStatusCallback;
        activity = activeActivity;
    }

    /*package private*/ synchronized void unregister(BtStatusCallback btStatusCallback) {
        // Both fields are cleared whatever callback is passed in.
        app = null;
        activity = null;
    }
}
