/*
 * Lets the receiver query and drive a virtual channel that runs in a bound service, across binder.
 * The receiver holds a Proxy whose methods each parcel one request, send it and read one typed
 * reply; the service's Stub subclass answers in onTransact. driverStart carries the receiver's
 * IVCCallback binder to the service, which then talks back through it. Every request starts with
 * the interface token, and every reply starts with the exception marker before any value.
 */
package com.pelvaro.ivcsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A partner virtual channel, as a bound service offers it to the receiver: its names and versions,
 * whether it loads, its start and shutdown, and the host's data for it. A binder interface,
 * written out as the AIDL tool would.
 */
public interface IVCService extends IInterface {
    boolean canLoad() throws RemoteException;

    boolean initializeDriver() throws RemoteException;

    void driverStart(IVCCallback callback) throws RemoteException;

    void driverShutdown() throws RemoteException;

    int getMaxVersionNumber() throws RemoteException;

    int getMinVersionNumber() throws RemoteException;

    String getDisplayName() throws RemoteException;

    String getVCName() throws RemoteException;

    byte[] getDriverInfo() throws RemoteException;

    void icaDataArrival(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IVCService {
        private static final String DESCRIPTOR = "com.pelvaro.ivcsdk.IVCService";
        static final int TRANSACTION_canLoad = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_initializeDriver = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_driverStart = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_driverShutdown = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getMaxVersionNumber = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getMinVersionNumber = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getDisplayName = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getVCName = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getDriverInfo = IBinder.FIRST_CALL_TRANSACTION + 8;
        /**
         * The ten codes run in a row from canLoad to icaDataArrival, and onTransact relies on that
         * range, so a new call must extend both the codes and the range check.
         */
        static final int TRANSACTION_icaDataArrival = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVCService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Callers in the same process get the stub itself; other binders are wrapped in a
            // Proxy, and a null binder gives null.
            return local instanceof IVCService ? (IVCService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range are left to Binder, so the token check and the switch below
            // only see this interface's calls.
            if (code < TRANSACTION_canLoad || code > TRANSACTION_icaDataArrival) {
                return super.onTransact(code, data, reply, flags);
            }
            // One token check covers all ten cases; a request without the matching descriptor
            // fails here, before any method runs.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
            case TRANSACTION_canLoad:
                // Booleans travel as ints, 1 for true and 0 for false, which the proxy reads back
                // as nonzero or zero.
                boolean canLoad = canLoad();
                // The marker must come before the value, because the proxy's readException
                // consumes it first and only then reads the value.
                reply.writeNoException();
                reply.writeInt(canLoad ? 1 : 0);
                break;
            case TRANSACTION_initializeDriver:
                boolean initialized = initializeDriver();
                reply.writeNoException();
                reply.writeInt(initialized ? 1 : 0);
                break;
            case TRANSACTION_driverStart:
                // A null binder turns into a null callback here, matching the null binder the
                // proxy sends for a missing callback.
                driverStart(IVCCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                break;
            case TRANSACTION_driverShutdown:
                driverShutdown();
                reply.writeNoException();
                break;
            case TRANSACTION_getMaxVersionNumber:
                int max = getMaxVersionNumber();
                reply.writeNoException();
                reply.writeInt(max);
                break;
            case TRANSACTION_getMinVersionNumber:
                int min = getMinVersionNumber();
                reply.writeNoException();
                reply.writeInt(min);
                break;
            case TRANSACTION_getDisplayName:
                String displayName = getDisplayName();
                reply.writeNoException();
                reply.writeString(displayName);
                break;
            case TRANSACTION_getVCName:
                String vcName = getVCName();
                reply.writeNoException();
                reply.writeString(vcName);
                break;
            case TRANSACTION_getDriverInfo:
                byte[] info = getDriverInfo();
                reply.writeNoException();
                reply.writeByteArray(info);
                break;
            // The range check above leaves icaDataArrival as the only code that can reach this
            // branch.
            default: // TRANSACTION_icaDataArrival
                icaDataArrival(data.createByteArray());
                reply.writeNoException();
                break;
            }
            return true;
        }

        private static class Proxy implements IVCService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call; the reply is read by the caller before it is recycled. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // On success the reply is handed to the caller, who must recycle it; on failure it
                // is recycled here before the exception is rethrown. The request is recycled in
                // every case, so callers must not touch data after this call.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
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
                // The token goes first so that the stub's enforceInterface accepts the request;
                // any arguments are written after it.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private int callInt(int code) throws RemoteException {
                Parcel reply = call(code, request());
                try {
                    // The single int is all the reply holds; finally recycles the reply whether or
                    // not the read throws.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private String callString(int code) throws RemoteException {
                Parcel reply = call(code, request());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean canLoad() throws RemoteException {
                // Any nonzero int counts as true: 1 gives true and 0 gives false.
                return callInt(TRANSACTION_canLoad) != 0;
            }

            @Override
            public boolean initializeDriver() throws RemoteException {
                return callInt(TRANSACTION_initializeDriver) != 0;
            }

            @Override
            public void driverStart(IVCCallback callback) throws RemoteException {
                Parcel data = request();
                // A null callback is sent as a null binder rather than failing on asBinder.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // The reply carries nothing but the exception marker, so it is recycled at once.
                call(TRANSACTION_driverStart, data).recycle();
            }

            @Override
            public void driverShutdown() throws RemoteException {
                call(TRANSACTION_driverShutdown, request()).recycle();
            }

            @Override
            public int getMaxVersionNumber() throws RemoteException {
                return callInt(TRANSACTION_getMaxVersionNumber);
            }

            @Override
            public int getMinVersionNumber() throws RemoteException {
                return callInt(TRANSACTION_getMinVersionNumber);
            }

            @Override
            public String getDisplayName() throws RemoteException {
                return callString(TRANSACTION_getDisplayName);
            }

            @Override
            public String getVCName() throws RemoteException {
                return callString(TRANSACTION_getVCName);
            }

            @Override
            public byte[] getDriverInfo() throws RemoteException {
                Parcel reply = call(TRANSACTION_getDriverInfo, request());
                try {
                    // A null array written by the service comes back as null here.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void icaDataArrival(byte[] bytes) throws RemoteException {
                Parcel data = request();
                // The whole array is sent, with no offset or length, unlike IVCCallback.sendData.
                data.writeByteArray(bytes);
                call(TRANSACTION_icaDataArrival, data).recycle();
            }
        }
    }
}
