/*
 * Carries two calls from a virtual channel service back to the receiver across binder. The service
 * holds a Proxy that parcels each call, and the receiver's Stub subclass unparcels it in
 * onTransact and runs its own sendData or confirmShutdown. Both sides share the descriptor and the
 * transaction codes, and a parcel's fields must be read in the order they were written.
 */
package com.pelvaro.ivcsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What a partner virtual channel service calls back on the receiver: data for the host, and the
 * confirmation that it has shut down. A binder interface, written out as the AIDL tool would.
 */
public interface IVCCallback extends IInterface {
    void sendData(byte[] icaData, int offset, int length) throws RemoteException;

    void confirmShutdown() throws RemoteException;

    abstract class Stub extends Binder implements IVCCallback {
        private static final String DESCRIPTOR = "com.pelvaro.ivcsdk.IVCCallback";
        /**
         * These codes pair a call with its case in onTransact; proxy and stub must use the same
         * numbers, or a call lands on the wrong method.
         */
        static final int TRANSACTION_sendData = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_confirmShutdown = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface hand this same object back to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IVCCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Callers in the same process get the stub itself and skip parceling; a binder from
            // another process is wrapped in a Proxy.
            return local instanceof IVCCallback ? (IVCCallback) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_sendData:
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the array, then offset, then length
                // are read, matching the order in which the proxy writes them.
                sendData(data.createByteArray(), data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_confirmShutdown:
                data.enforceInterface(DESCRIPTOR);
                confirmShutdown();
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IVCCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendData(byte[] icaData, int offset, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(icaData);
                    data.writeInt(offset);
                    data.writeInt(length);
                    remote.transact(TRANSACTION_sendData, data, reply, 0);
                    // Rethrows any exception the receiver reported through the reply;
                    // writeNoException on the other side is what lets this return normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void confirmShutdown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_confirmShutdown, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
