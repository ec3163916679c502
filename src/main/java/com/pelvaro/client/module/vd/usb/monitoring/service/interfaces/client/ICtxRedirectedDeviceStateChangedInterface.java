/*
 * Defines a binder callback with a single method, onRedirectedUSBDeviceStateChanged, that delivers
 * a CtxUsbDeviceEventInfo about a redirected device across processes. Its wire format is the same
 * as ICtxMonitorUsbDeviceStateChangeInterface, but the descriptor differs, so a binder of one
 * interface is never accepted as the other. Stub subclasses implement the method and receive it
 * through onTransact. The Proxy returned by asInterface for a remote binder packs the event, calls
 * transact synchronously and unpacks the reply. A default implementation can be installed once per
 * process as a fallback for unhandled transactions.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;

public interface ICtxRedirectedDeviceStateChangedInterface extends IInterface {
    void onRedirectedUSBDeviceStateChanged(CtxUsbDeviceEventInfo ctxUsbDeviceEventInfo) throws RemoteException;

    public abstract class Stub extends Binder implements ICtxRedirectedDeviceStateChangedInterface {
        /**
         * Token that Proxy writes first and onTransact verifies with enforceInterface; it must
         * match on both ends.
         */
        private static final String DESCRIPTOR = "com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface";

        @Override // android.os.Binder, android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * attachInterface makes this object visible to queryLocalInterface, so in-process callers
         * skip marshalling entirely.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the local stub when the binder lives in this
         * process. Otherwise it wraps the binder in a fresh Proxy.
         */
        public static ICtxRedirectedDeviceStateChangedInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof ICtxRedirectedDeviceStateChangedInterface)) {
                return (ICtxRedirectedDeviceStateChangedInterface) localInterface;
            }
            return new Proxy(iBinder);
        }

        public static ICtxRedirectedDeviceStateChangedInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A second call after a default is set throws IllegalStateException whatever its argument;
         * passing null leaves the slot empty and returns false.
         */
        public static boolean setDefaultImpl(ICtxRedirectedDeviceStateChangedInterface iCtxRedirectedDeviceStateChangedInterface) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (iCtxRedirectedDeviceStateChangedInterface != null) {
                Proxy.sDefaultImpl = iCtxRedirectedDeviceStateChangedInterface;
                return true;
            }
            return false;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only transaction code 1 maps to the callback; other codes fall to the descriptor
            // reply or to Binder.onTransact.
            if (code != 1) {
                // INTERFACE_TRANSACTION
                if (code == 1598968902) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // The int before the event is a presence flag: 0 means the sender passed null and no
            // event data follows.
            CtxUsbDeviceEventInfo info = data.readInt() != 0 ? CtxUsbDeviceEventInfo.CREATOR.createFromParcel(data) : null;
            onRedirectedUSBDeviceStateChanged(info);
            // The no-exception marker comes first, then the event flag and event, in the order
            // Proxy reads them back after the call.
            reply.writeNoException();
            if (info != null) {
                reply.writeInt(1);
                info.writeToParcel(reply, 1);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements ICtxRedirectedDeviceStateChangedInterface {
            /**
             * Static, so the fallback is shared across all Proxy instances of this interface in
             * the process.
             */
            public static ICtxRedirectedDeviceStateChangedInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface
            public void onRedirectedUSBDeviceStateChanged(CtxUsbDeviceEventInfo ctxUsbDeviceEventInfo) throws RemoteException {
                // Parcels are taken from the pool and always returned in the finally block,
                // including when the remote call throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (ctxUsbDeviceEventInfo != null) {
                        data.writeInt(1);
                        ctxUsbDeviceEventInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A false result from transact means the code went unhandled remotely. The
                    // fallback is used only then and only when one is installed; otherwise the
                    // reply is read as usual.
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRedirectedUSBDeviceStateChanged(ctxUsbDeviceEventInfo);
                        return;
                    }
                    // Surfaces an exception written by the remote side as a local throw before any
                    // event data is read.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        ctxUsbDeviceEventInfo.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Does nothing and has no binder, so it can serve as a harmless fallback for setDefaultImpl.
     */
    class Default implements ICtxRedirectedDeviceStateChangedInterface {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface
        public void onRedirectedUSBDeviceStateChanged(CtxUsbDeviceEventInfo ctxUsbDeviceEventInfo) throws RemoteException {
        }
    }
}
