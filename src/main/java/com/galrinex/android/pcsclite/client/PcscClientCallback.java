/*
 * Relays reader attach and detach events from the remote smartcard service to one registered
 * PcscReaderCallback. The service calls the stub methods, and each builds or receives an
 * InterfaceDescription, then forwards it to the callback. If an Activity was registered with the
 * callback, the call is posted to that Activity's UI thread; otherwise it runs directly on the
 * thread that delivered the call. register and unregister set and clear the callback and Activity
 * fields that every event handler reads.
 */
package com.galrinex.android.pcsclite.client;

import android.app.Activity;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscClientCallback;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

/**
 * This class is the client side of the remote service AIDL callback.
 * 
 * It relays reader attached/detached events from the remote service to the
 * registered PcscReaderCallback, on the UI thread of the registered Activity
 * when one is given.
 * 
 */
public class PcscClientCallback extends IRemotePcscClientCallback.Stub implements IBinder.DeathRecipient {

    private static final String ObjName = "PcscClientCallback::";
    private static final String TAG = "galriNex";
    /**
     * Returned by clientVersion so the service can tell which callback interface this client
     * supports.
     */
    public static final int clientApiVersion = 0x06000000;

    /**
     * Null while nothing is registered; while it is null, each incoming event is dropped without
     * being forwarded.
     */
    private PcscReaderCallback readerCallbacks;
    /**
     * May be null even while a callback is registered, which makes events run on the calling
     * thread instead of the UI thread.
     */
    private Activity readerActivity;

    /**
     * Always returns the fixed clientApiVersion, with no other state involved.
     */
    @Override
    public int clientVersion() throws RemoteException {
        return clientApiVersion;
    }

    @Override
    public void readerAttached(String readerName, String firmware) throws RemoteException {
        // The legacy interface does not provide an array of ints describing features
        final boolean baiEnterprise = readerName.contains("galriNex Bluetooth Smartcard Reader");
        // The flag is true only when the reader name contains the fixed substring above; the
        // legacy call carries no vendor data, so null is forwarded as the vendor.
        final InterfaceDescription description = new InterfaceDescription(readerName, firmware, baiEnterprise, false);

        // Each field is read once into a local, so the null check and the later use see the same
        // value even if unregister runs in between.
        final PcscReaderCallback callbacks = readerCallbacks;
        final Activity activity = readerActivity;
        if (callbacks != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Re-reading the field here means an event posted before unregister, but
                        // run after it, is dropped rather than delivered to a removed callback.
                        PcscReaderCallback cb = readerCallbacks;
                        if (cb != null) {
                            cb.readerAttached(description, null);
                        }
                    }
                });
            } else {
                // With no Activity, the callback runs on the calling thread, so it must not touch
                // UI views directly.
                Log.w(TAG, ObjName + "readerAttached" + "Executing from general thread pool (no Activity provided)");
                callbacks.readerAttached(description, null);
            }
        }
    }

    /**
     * Same dispatch as readerAttached, but the service supplies the description and the vendor
     * data itself.
     */
    @Override
    public void readerAttachedV2(final InterfaceDescription description, final VendorDescription vendor) throws RemoteException {
        final PcscReaderCallback callbacks = readerCallbacks;
        final Activity activity = readerActivity;
        if (callbacks != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        PcscReaderCallback cb = readerCallbacks;
                        if (cb != null) {
                            cb.readerAttached(description, vendor);
                        }
                    }
                });
            } else {
                Log.w(TAG, ObjName + "readerAttached" + "Executing from general thread pool (no Activity provided)");
                callbacks.readerAttached(description, vendor);
            }
        }
    }

    /**
     * Builds the description the same way as readerAttached; detach events carry no vendor data.
     */
    @Override
    public void readerDetached(String readerName, String firmware) throws RemoteException {
        // The legacy interface does not provide an array of ints describing features
        final boolean baiEnterprise = readerName.contains("galriNex Bluetooth Smartcard Reader");

        final InterfaceDescription description = new InterfaceDescription(readerName, firmware, baiEnterprise, false);

        final PcscReaderCallback callbacks = readerCallbacks;
        final Activity activity = readerActivity;
        if (callbacks != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        PcscReaderCallback cb = readerCallbacks;
                        if (cb != null) {
                            cb.readerDetached(description);
                        }
                    }
                });

            } else {
                Log.w(TAG, ObjName + "readerDetached" + "Executing from general thread pool (no Activity provided)");
                callbacks.readerDetached(description);
            }
        }

    }

    @Override
    public void readerDetachedV2(final InterfaceDescription description) throws RemoteException {
        final PcscReaderCallback callbacks = readerCallbacks;
        final Activity activity = readerActivity;
        if (callbacks != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        PcscReaderCallback cb = readerCallbacks;
                        if (cb != null) {
                            cb.readerDetached(description);
                        }
                    }
                });

            } else {
                Log.w(TAG, ObjName + "readerDetached" + "Executing from general thread pool (no Activity provided)");
                callbacks.readerDetached(description);
            }
        }
    }

    @Override
    public void binderDied() {
    }

    /**
     * Returns false and changes nothing if a callback is already set, so a second registration
     * cannot replace the first without unregister; passing a null callback leaves the slot free.
     */
    synchronized public boolean register(PcscReaderCallback cb, Activity activity) {

        if (readerCallbacks != null) {
            return false;
        }

        readerCallbacks = cb;
        readerActivity = activity;
        return true;
    }

    /**
     * Clears both fields whatever callback is passed, after which events are dropped and register
     * can succeed again.
     */
    synchronized public void unregister(PcscReaderCallback cb) {
        readerCallbacks = null;
        readerActivity = null;

    }

}
