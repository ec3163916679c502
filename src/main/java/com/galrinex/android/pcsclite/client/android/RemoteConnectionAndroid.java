/*
 * Finds and binds one of several remote PC/SC service apps, then connects the binder it receives
 * to the client's status and reader callbacks. bindPcscService tries the entries of
 * serviceInterfaces in order and keeps the first one that Android accepts; the answer arrives
 * later in onServiceConnected on the shared ServiceConnection. If that binder is a license
 * interface, its license state is checked and, when it passes, the same package is bound again for
 * the PC/SC interface. Once the PC/SC interface arrives, the reader callback is registered with
 * the service, the status callback is told, and the current reader states are requested. pcsc
 * stays null until then, and interfaces() depends on it being set.
 */
package com.galrinex.android.pcsclite.client.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscService;
import com.galrinex.android.pcsc.IRemotePcscServiceLicense;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.PcscServiceLicenseFailure;
import com.galrinex.android.pcsc.type.PcscServiceLicenseState;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscClientCallback;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.client.RemoteConnectionInterface;

import java.util.List;

public class RemoteConnectionAndroid implements RemoteConnectionInterface {

    protected Context appContext;
    protected IRemotePcscService pcsc;
    protected JniPcscLite pcsclite;
    /**
     * Holds the result of the most recent bindService call; true means only that Android found a
     * service to bind, not that its interface has arrived.
     */
    protected boolean pcscServiceInstalled;

    protected static final String ObjName = "RemoteConnectionAndroid::";
    protected static final String TAG = "galriNex";
    /**
     * This action is sent to both PC/SC service entries and is also used for the second bind after
     * a license check passes.
     */
    protected static final String actionRequestPcscInterface = "com.galrinex.android.pcsclite.service.ipc.action.BIND_PCSC";
    protected static final String actionRequestLicenseInterface = "com.galrinex.android.enterprise.credential.service.ipc.action.BIND_LICENSE";
    protected static final String interfaceNamePcsc = "IRemotePcscService";
    protected static final String interfaceNameLicense = "IRemotePcscServiceLicense";
    /**
     * This is read from the service once the PC/SC interface arrives and holds 0 before that.
     */
    protected int serviceVersion;

    /**
     * Remote services to try, in order of preference
     * 
     * Elements 0: Interface bound last (cache) 1: Credential Service Interface
     * 2: Enterprise Service Interface 3: pcsc-lite Service Interface
     * 
     * Each entry holds: display name, package, interface name, bind action
     */
    String[][] serviceInterfaces = {
            null,
            {
                    "Credential Service",
                    "com.galrinex.android.credential.service",
                    interfaceNamePcsc,
                    actionRequestPcscInterface
            },
            {
                    "Credentials for Enterprise",
                    "com.galrinex.android.enterprise.credential.service",
                    interfaceNameLicense,
                    actionRequestLicenseInterface
            },
            {
                    "Android PC/SC-Lite Service",
                    "com.galrinex.android.pcsclite.service",
                    interfaceNamePcsc,
                    actionRequestPcscInterface
            }
    };

    /**
     * Every bind made here uses this one connection, so onServiceConnected handles both the
     * license interface and the PC/SC interface and tells them apart by the binder's interface
     * descriptor.
     */
    private ServiceConnection connectionToPcscInterface = new ServiceConnection() {
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            try {

                String interfaceId = arg1.getInterfaceDescriptor();
                // Create an interface based on the interfaceName we got
                if (interfaceId.contains(interfaceNameLicense)) {
                    // In some cases we receive back a authorization service
                    IRemotePcscServiceLicense licenseService = IRemotePcscServiceLicense.Stub.asInterface(arg1);

                    boolean passedLicensing = false;

                    if (licenseService.keyRequired()) {
                        PcscServiceLicenseState state = null;
                        // The loop polls every 500 ms until the service reports a state, holding
                        // the thread that delivered onServiceConnected for that whole time.
                        while (state == null) {
                            state = licenseService.state();
                            if (state == null)
                                SystemClock.sleep(500);
                        }
                        if (state.isValid()) {
                            passedLicensing = true;
                        } else {
                            PcscServiceLicenseFailure failure = state.failure();
                            Log.w(TAG, ObjName + "ServiceConnection::onServiceConnected" + " License Issue: " + failure.description());                            
                            // If we have a callback registered, allow it to
                            // handle the failure case
                            if (pcscStatusCallback != null) {
                                // The binding is released before the refusal is reported; with no
                                // status callback registered, the binding stays in place and only
                                // the warning is logged.
                                appContext.unbindService(connectionToPcscInterface);
                                pcscStatusCallback.onPcscRefused(pcsclite, failure.description(), failure.code());
                            }
                        }
                    } else {
                        passedLicensing = true;
                    }

                    if (passedLicensing) {
                        // We still have not received our pcsc service interface yet
                        // Go ahead and bind it once more
                        Intent i = new Intent(actionRequestPcscInterface);
                        // Index 0 holds the entry saved by bindPcscService, so this binds the same
                        // package again, now asking for the PC/SC interface, and the result comes
                        // back through this same method.
                        i.setPackage(serviceInterfaces[0][1]);
                        i.putExtra("Interface", interfaceNamePcsc);
                        pcscServiceInstalled = appContext.bindService(i, connectionToPcscInterface,
                                Context.BIND_AUTO_CREATE);

                        if (!pcscServiceInstalled) {
                            Log.e(TAG, ObjName + "ServiceConnection::onServiceConnected" + " bindService failed.");
                        }

                    }
                } else { // The interface we got is of type IRemotePcscService.  Go ahead and use it
                    pcsc = IRemotePcscService.Stub.asInterface(arg1);

                    // The callback is registered before the status callback is told and before
                    // reader states are requested, so attach events from requestStateOfReaders
                    // reach the registered PcscReaderCallback.
                    pcsc.registerServiceCallback(callback);

                    if (pcscStatusCallback != null) {
                        pcscStatusCallback.onPcscBound(pcsclite);
                    }

                    serviceVersion = pcsc.serviceVersion();
                    // finally request, the state of the readers
                    pcsc.requestStateOfReaders(callback);
                }

            } catch (RemoteException e) {
                Log.w(TAG, ObjName + "ServiceConnection::onServiceConnected"
                        + " An unexpected error occured while tryng to communicate with the remote PC/SC service.");
                e.printStackTrace();
                // unbindPcscService acts only when pcsc is set, so a failure in the license
                // branch, before any PC/SC interface has arrived, leaves the binding in place.
                unbindPcscService();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {

            // onPcscUnbound is sent only if the PC/SC interface had arrived; losing a binding that
            // only reached the license interface is silent.
            if (pcsc != null) {
                // If we have a callback registered, allow it to handle the failure case
                if (pcscStatusCallback != null) {
                    pcscStatusCallback.onPcscUnbound();
                }
            }

            pcsc = null;
        }
    };

    protected PcscStatusCallback pcscStatusCallback;
    private PcscClientCallback callback;

    /**
     * One PcscClientCallback is made here and reused for every binding, so reader callbacks
     * registered before binding still receive events later.
     */
    public RemoteConnectionAndroid(JniPcscLite jniPcsc) {
        pcsclite = jniPcsc;
        this.appContext = jniPcsc.applicationContext();
        this.callback = new PcscClientCallback();
    }

    public boolean bindPcscService() {
        // Attempt to bind to a service interface from the most preferred to the least preferred
        for (String[] si : serviceInterfaces) {
            if (si != null) {
                Intent i = new Intent(si[3]);
                i.setPackage(si[1]);
                i.putExtra("Interface", si[2]);
                pcscServiceInstalled = appContext.bindService(i, connectionToPcscInterface, Context.BIND_AUTO_CREATE);

                // If we were successful binding, break the loop
                if (pcscServiceInstalled) {
                    // Save this interface for later usage
                    serviceInterfaces[0] = si;
                    // Give the C-library details about the running service
                    initialize(this.appContext, si[1]);
                    break;
                }
            }
        }

        if (!pcscServiceInstalled) {
            Log.w(TAG, ObjName + "bindPcscService" + " The user has not installed any version of our remote service apps so bindPcscService has failed.");
        }

        return pcscServiceInstalled;
    }

    public List<InterfaceDescription> interfaces() {
        // Null is returned until a PC/SC interface has arrived, so callers must wait for
        // onPcscBound, not just call bindPcscService.
        if (pcsc == null) {
            Log.e(TAG,
                  "You must call bindPcscService() before we can query PC/SC for a list of interfaces it supports.");
            return null;
        }

        List<InterfaceDescription> interfaces = null;

        try {
            interfaces = pcsc.interfaces();
            // A null list from the service, or a RemoteException, also ends with null being
            // returned.
            if (interfaces == null) {
                Log.w(TAG,
                      "The remote PC/SC service is old and does not support this interface.  An empty List<InterfaceDescription> will be returned.");
            }
        } catch (RemoteException ex) {
            Log.w(TAG,
                  "The remote PC/SC service is old and does not support this interface.  An empty List<InterfaceDescription> will be returned.");
        }

        return interfaces;
    }

    public boolean register(PcscStatusCallback cb, Activity activity) {

        // Only one status callback is held at a time; a second register fails until unregister
        // clears the first.
        if (pcscStatusCallback != null) {
            Log.e(TAG, ObjName + "Can't register. A PcscStatusCallback is already registered");
            return false;
        }

        this.pcscStatusCallback = cb;
        return true;
    }

    public void unbindPcscService() {
        if (pcsc != null) {
            try {
                // A RemoteException here is ignored so that the unbind below still happens.
                pcsc.unregisterServiceCallback(callback);
            } catch (RemoteException e) {
            }

            // Android does not call onServiceDisconnected when the client unbinds itself, so
            // onPcscUnbound is not sent on this path.
            appContext.unbindService(connectionToPcscInterface);
        }
    }

    public void unregister(PcscStatusCallback cb) {
        // The argument is not checked; any registered status callback is cleared.
        pcscStatusCallback = null;
    }

    public void unregister(PcscReaderCallback cb) {
        callback.unregister(cb);
    }

    /**
     * Delegates to the shared PcscClientCallback, which keeps at most one reader callback.
     */
    public boolean register(PcscReaderCallback cb, Activity activity) {
        return callback.register(cb, activity);
    }

    /**
     * Native
     */
    private native void initialize(Context ctx, String pkg);

}
