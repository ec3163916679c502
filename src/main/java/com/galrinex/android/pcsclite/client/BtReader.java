/*
 * Client-side access to a remote PC/SC Bluetooth status service. bindBtReader tries the candidate
 * service packages in order, and the ServiceConnection later stores the binder interface in bt. It
 * then registers the shared BtClientCallback with the service and notifies the app through
 * onBtStatusBound. Each query method forwards to bt and returns a default (-1, 0 or null) when bt
 * is null or the remote call throws. The "Of" variants fall back to their address-less counterpart
 * when the addressed call throws. unbindBtReader unregisters the binder callback and releases the
 * binding, so bindBtReader must have succeeded first for it to have anything to release.
 */
package com.galrinex.android.pcsclite.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscServiceBtStatus;
import com.galrinex.android.pcsc.type.BtReaderConstants;

import java.util.Map;

public class BtReader implements BtReaderConstants {
    private final static String TAG = "galriNex";
    private final static String ObjName = "BtReader::";
    /**
     * Reason code set by checkValidity() when the reader state is invalid.
     */
    protected int causeOfValidityFailure;
    /**
     * A context used for binding to the smart card system service.
     */
    protected Context appContext;
    /**
     * This is the service name we use to look up the smart card service
     */
    private final static String btStatusServiceName = "com.galrinex.android.pcsclite.service.ipc.action.BIND_BTSTATUS";
    /**
     * Candidate service packages. Slot 0 receives the package that was
     * successfully bound.
     */
    protected String packages[] = {
            null,
            "com.galrinex.android.credential.service",
            "com.galrinex.android.enterprise.credential.service",
            "com.galrinex.android.pcsclite.service"};
    /**
     * True when binding to one of the service packages succeeded.
     */
    private boolean btServiceInstalled = false;
    /**
     * True once a service connection has been established.
     */
    private boolean btServiceInitialized;

    /**
     * Callback registered with the remote service
     */
    private BtClientCallback callback;
    /**
     * This is our reference to the remote service
     */
    protected IRemotePcscServiceBtStatus bt;

    /**
     * Constructor.
     * 
     * @param con
     *            The context in which the connection is being made.
     */
    public BtReader(Context con) {
        // The application context is used for both bindService and unbindService, so the same
        // context is used on both sides of the binding.
        appContext = con.getApplicationContext();
        // One callback object per reader; the same instance is registered on every connection and
        // unregistered on unbind.
        callback = new BtClientCallback();

    }

    /**
     * Try to bind to the smart card system service, testing the known
     * packages in order.
     * 
     * @return true if a service has been found
     */
    public boolean bindBtReader() {
        Intent intent;
        Log.d(TAG, "bindBtReader ");
        // Binding is skipped and false is returned when Build.BRAND equals "chromium", compared
        // without case.
        if((Build.BRAND).equalsIgnoreCase("chromium")) {
            Log.w(TAG,
                    "Support for Chrome OS does not currently include support for the galriNex Bluetooth smartcard reader 3000MP (Only USB readers are supported)");
            return false;
        }
        // Slot 0 is null on the first call and is skipped. After a successful bind it holds that
        // package, so a later call tries it before the fixed list.
        for(final String pkg : packages) {
            if(null != pkg) {
                intent = new Intent(btStatusServiceName);
                intent.setPackage(pkg);
                intent.putExtra("Interface", "IRemotePcscServiceBtStatus");
                // The assignment records each attempt's result, and the loop stops at the first
                // package that binds. A successful bind only means the request was accepted; bt is
                // filled in later by onServiceConnected.
                if(btServiceInstalled = appContext.bindService(intent, connection,
                        Context.BIND_AUTO_CREATE)) {
                    packages[0] = pkg;
                    break;
                }
            }
        }
        // The warning appears only if no bind has ever succeeded. A package remembered from an
        // earlier call keeps slot 0 set even when every attempt in this call fails.
        if(null == packages[0]) {
            Log.w(TAG, ObjName
                    + "bindBtReader The user has not yet installed any version of our remote service apps so bindPcscService has failed.");

        }
        // Until onServiceConnected runs, bt is still null, so query methods keep returning their
        // defaults even after true is returned here.
        return btServiceInstalled;
    }

    public void cancelConnect() {
        if(bt != null) {
            try {
                bt.cancelConnect();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when a bind succeeded, a connection was seen and bt is non-null. Every
     * failing case sets causeOfValidityFailure to -1, and success leaves it at 0.
     */
    protected boolean checkValidity() {
        causeOfValidityFailure = 0;
        // These are all intended as mutually exclusive
        if(btServiceInstalled) {
            if(btServiceInitialized) {
                if(bt != null) {
                    return true;
                }
                else {
                    // failed to attach an interface
                    causeOfValidityFailure = -1;
                    return false;
                }
            }
            else {
                // service not initialized
                causeOfValidityFailure = -1;
                return false;
            }
        }
        else {
            // service not installed
            causeOfValidityFailure = -1;
            return false;
        }
    }// end checkValidity

    /**
     * The address is recorded before the remote call, so address-less failure and progress events
     * for this attempt report it. Returns -1 when there is no interface or the call throws.
     */
    public int connect(String btAddress) {
        Log.d(TAG, "btreader connect");
        if(bt != null) {
            BtClientCallback.setLastBtAddress(btAddress);
            try {
                return bt.connect(btAddress);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public int connectionState() {
        if(bt != null) {
            try {
                return bt.connectionState();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * If the addressed call throws, the address-less connectionState is tried. If that also
     * throws, -1 is returned.
     */
    public int connectionStateOf (String btAddress) {
        int state = -1;
        if(bt != null) {
            try {
                state = bt.connectionStateOf(btAddress);
            }
            catch (RemoteException e) {
                try {
                    state = bt.connectionState();
                }
                catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }

        return state;
    }

    public int driverVersion() {
        if(bt != null) {
            try {
                return bt.driverVersion();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The fallback driverVersion itself returns 0 on failure, so the result is 0 when both calls
     * fail.
     */
    public int driverVersionOf (String btAddress) {
        int version = 0;
        if(bt != null) {
            try {
                version = bt.driverVersionOf(btAddress);
            }
            catch (RemoteException e) {
                version = driverVersion();
            }
        }
        return version;
    }

    public int cryptoVersion() {
        if(bt != null) {
            try {
                return bt.cryptoVersion();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    
    /**
     * A RemoteException or IllegalArgumentException is caught. null is returned both when there is
     * no interface and when the call fails.
     */
    public Map<String, String> getPairedReaders() {
        if (bt != null) {
            try {
                return bt.getPairedReaders();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Log.w(TAG, ObjName + "getPairedReaders The remote PC/SC service is old and does not support this method and null will be returned.");
        return null;
    }

    public int readerVersion() {
        if(bt != null) {
            try {
                return bt.readerVersion();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int readerVersionOf (String btAddress) {
        int version = 0;
        if(bt != null) {
            try {
                version = bt.readerVersionOf(btAddress);
            }
            catch (RemoteException e) {
                version = readerVersion();
            }
        }
        return version;
    }

    /**
     * The timeout is passed through unchanged. Returns -1 when there is no interface or the remote
     * call throws.
     */
    public int waitOnStatusChange(int millisTimeout) {
        if(bt != null) {
            try {
                return bt.waitOnStatusChange(millisTimeout);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;

    }

    /**
     * Only one callback can be held; a second register returns false and keeps the first.
     * onBtStatusBound fires only if register happens before the service connects, because
     * onServiceConnected checks this field only at that moment.
     */
    public boolean register(BtStatusCallback btStatusCallback, Activity activeActivity) {
        if (this.btStatusCallback != null) {
            Log.e(TAG, ObjName + "register Can't register. A BtStatusCallback is already registered" );
            return false;
        }
        this.btStatusCallback = btStatusCallback;
        callback.register(btStatusCallback, activeActivity);
        
        return true;
    }

    /**
     * The argument is not compared with the stored callback; any call clears the registration when
     * one exists.
     */
    public void unregister(BtStatusCallback callback) {
        if (this.btStatusCallback == null) {
            return;
        }
        this.callback.unregister(btStatusCallback);
        btStatusCallback = null;
    }
    
    public void unbindBtReader() {
        Log.d(TAG, ObjName + "unbindBtReader ");
        // Without a live interface the binding is still released if one is held.
        if (bt == null) {
            Log.w(TAG, ObjName + "unbindBtReader WARNING: no service connection");
            // Calling unbindService without a live binding is avoided by checking the flag set by
            // bindBtReader.
            if (btServiceInstalled) {
                btServiceInstalled = false;
                appContext.unbindService(connection);
            }
            return;
        }
       
        try {
            bt.unregisterBtStatusCallback(callback);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        // Clearing bt and the flag makes later queries return defaults, and makes a repeated
        // unbind skip unbindService.
        bt = null;
        btServiceInstalled = false;
        appContext.unbindService(connection);
    }
    
    /**
     * Holds a reference to the BtStatusCallback registered by a client of BtReader
     */
    private BtStatusCallback btStatusCallback;
    
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected ");
            if(null == service) {
                Log.e(TAG, ObjName
                        + "onServiceConnected Remote service failed to return an interface !!!");
            }
            else {
                // Set on the first connection and never reset here, so checkValidity relies on bt
                // and btServiceInstalled after a disconnect.
                if(!btServiceInitialized) {
                    btServiceInitialized = true;
                }

                bt = IRemotePcscServiceBtStatus.Stub.asInterface(service);
                  try {
                    // If registration throws, the method returns with bt already set but without
                    // telling the app it is bound.
                    bt.registerBtStatusCallback(callback);
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }

                if (btStatusCallback != null) {
                    btStatusCallback.onBtStatusBound(BtReader.this);
                }
            } // end else not null
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected ");
            // the remote interface is gone; subsequent calls see a null interface
            bt = null;
            if (btStatusCallback != null) {
                // The app is told of the loss only when a callback is registered at this moment.
                btStatusCallback.onBtStatusUnbound();
            }
            else {
                Log.w(TAG, ObjName + "onServiceDisconnected no BtReader client callback");
            }
        }
    }; // End connection
    
}
