package com.pelvaro.ivcsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What a virtual channel plug-in service calls back on the session: data for the host, and the
 * confirmation that it has shut down.
 */
public interface IVCCallback extends IInterface {

    void sendData(byte[] icaData, int offset, int length) throws RemoteException;

    void confirmShutdown() throws RemoteException;

    abstract class Stub extends Binder implements IVCCallback {
        private static final String DESCRIPTOR = "com.pelvaro.ivcsdk.IVCCallback";
        static final int TRANSACTION_sendData = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_confirmShutdown = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVCCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IVCCallback) {
                return (IVCCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendData: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] icaData = data.createByteArray();
                    int offset = data.readInt();
                    sendData(icaData, offset, data.readInt());
                    reply.writeNoException();
                    return true;
                }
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
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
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
                    mRemote.transact(TRANSACTION_sendData, data, reply, 0);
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
                    mRemote.transact(TRANSACTION_confirmShutdown, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
