package com.pelvaro.ivcsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A virtual channel plug-in, run as a bound service: the session asks whether it loads, names
 * its channel and versions, starts and stops it, and hands it the host's channel data.
 */
public interface IVCService extends IInterface {

    boolean canLoad() throws RemoteException;

    void driverStart(IVCCallback callback) throws RemoteException;

    void driverShutdown() throws RemoteException;

    boolean initializeDriver() throws RemoteException;

    int getMaxVersionNumber() throws RemoteException;

    int getMinVersionNumber() throws RemoteException;

    String getDisplayName() throws RemoteException;

    String getVCName() throws RemoteException;

    byte[] getDriverInfo() throws RemoteException;

    void icaDataArrival(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IVCService {
        private static final String DESCRIPTOR = "com.pelvaro.ivcsdk.IVCService";
        static final int TRANSACTION_canLoad = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_driverStart = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_driverShutdown = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_initializeDriver = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getMaxVersionNumber = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getMinVersionNumber = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getDisplayName = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getVCName = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getDriverInfo = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_icaDataArrival = FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVCService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IVCService) {
                return (IVCService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_canLoad || code > TRANSACTION_icaDataArrival) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_canLoad: {
                    boolean result = canLoad();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_driverStart:
                    driverStart(IVCCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_driverShutdown:
                    driverShutdown();
                    break;
                case TRANSACTION_initializeDriver: {
                    boolean result = initializeDriver();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getMaxVersionNumber: {
                    int result = getMaxVersionNumber();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getMinVersionNumber: {
                    int result = getMinVersionNumber();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getDisplayName: {
                    String result = getDisplayName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getVCName: {
                    String result = getVCName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getDriverInfo: {
                    byte[] result = getDriverInfo();
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                default:
                    icaDataArrival(data.createByteArray());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IVCService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends the call; the reply, its exception header read, is the caller's to recycle. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private int callForInt(int code) throws RemoteException {
                Parcel reply = call(code, request());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private String callForString(int code) throws RemoteException {
                Parcel reply = call(code, request());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean canLoad() throws RemoteException {
                return callForInt(TRANSACTION_canLoad) != 0;
            }

            @Override
            public void driverStart(IVCCallback callback) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_driverStart, data).recycle();
            }

            @Override
            public void driverShutdown() throws RemoteException {
                call(TRANSACTION_driverShutdown, request()).recycle();
            }

            @Override
            public boolean initializeDriver() throws RemoteException {
                return callForInt(TRANSACTION_initializeDriver) != 0;
            }

            @Override
            public int getMaxVersionNumber() throws RemoteException {
                return callForInt(TRANSACTION_getMaxVersionNumber);
            }

            @Override
            public int getMinVersionNumber() throws RemoteException {
                return callForInt(TRANSACTION_getMinVersionNumber);
            }

            @Override
            public String getDisplayName() throws RemoteException {
                return callForString(TRANSACTION_getDisplayName);
            }

            @Override
            public String getVCName() throws RemoteException {
                return callForString(TRANSACTION_getVCName);
            }

            @Override
            public byte[] getDriverInfo() throws RemoteException {
                Parcel reply = call(TRANSACTION_getDriverInfo, request());
                try {
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void icaDataArrival(byte[] icaData) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(icaData);
                call(TRANSACTION_icaDataArrival, data).recycle();
            }
        }
    }
}
