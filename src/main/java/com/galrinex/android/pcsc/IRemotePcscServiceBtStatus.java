/*
 * Defines a Binder IPC contract for driving and querying a reader connection from another process:
 * connecting to a named reader, polling or waiting on its connection state, reading version
 * numbers, listing paired readers and registering status callbacks. A client turns an IBinder into
 * this interface with Stub.asInterface. It gets the service object itself when that lives in the
 * same process, and a Proxy otherwise. Each Proxy method packs its arguments into a Parcel behind
 * the interface token, sends them with a transaction code and unpacks the reply, while
 * Stub.onTransact reads the same fields in the same order and calls the concrete implementation. A
 * process-wide fallback set through setDefaultImpl is used only when the remote side does not
 * handle a transaction, and Default supplies do-nothing answers.
 */
package com.galrinex.android.pcsc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Every method declares RemoteException because, through a Proxy, it crosses a process boundary
 * and the peer may die or throw; callers in the same process reach the implementation directly.
 */
public interface IRemotePcscServiceBtStatus extends IInterface {
    int connect(String reader) throws RemoteException;

    int connectionState() throws RemoteException;

    void cancelConnect() throws RemoteException;

    /**
     * The timeout is sent to the service as given. Because the Proxy makes a two-way transaction,
     * the calling thread stays blocked until the service returns its result.
     */
    int waitOnStatusChange(int timeout) throws RemoteException;

    int driverVersion() throws RemoteException;

    int readerVersion() throws RemoteException;

    int cryptoVersion() throws RemoteException;

    void registerBtStatusCallback(IRemotePcscClientBtStatusCallback callback) throws RemoteException;

    void unregisterBtStatusCallback(IRemotePcscClientBtStatusCallback callback) throws RemoteException;

    /**
     * Raw Map: on the Proxy side it is rebuilt as a HashMap with the Proxy's class loader, so any
     * value types must be loadable by that loader.
     */
    Map getPairedReaders() throws RemoteException;

    int connectionStateOf(String reader) throws RemoteException;

    int driverVersionOf(String reader) throws RemoteException;

    int readerVersionOf(String reader) throws RemoteException;

    /**
     * Base class for the service side: a subclass implements the thirteen interface methods, hands
     * itself out as the IBinder (asBinder returns this), and onTransact routes each incoming call
     * to those methods.
     */
    public abstract static class Stub extends Binder implements IRemotePcscServiceBtStatus {
        /**
         * Interface token written at the start of every request and checked by enforceInterface.
         * The Proxy methods and the constructor repeat it as literals, so a change here must be
         * made in each of them too or every call fails the check.
         */
        private static final String DESCRIPTOR = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";
        /**
         * Wire codes that pair each Proxy method with its onTransact case; both sides must use the
         * same number for a method. They start at 1, IBinder.FIRST_CALL_TRANSACTION, which keeps
         * them clear of system codes such as INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_connectionState = 2;
        static final int TRANSACTION_cancelConnect = 3;
        static final int TRANSACTION_waitOnStatusChange = 4;
        static final int TRANSACTION_driverVersion = 5;
        static final int TRANSACTION_readerVersion = 6;
        static final int TRANSACTION_cryptoVersion = 7;
        static final int TRANSACTION_registerBtStatusCallback = 8;
        static final int TRANSACTION_unregisterBtStatusCallback = 9;
        static final int TRANSACTION_getPairedReaders = 10;
        static final int TRANSACTION_connectionStateOf = 11;
        static final int TRANSACTION_driverVersionOf = 12;
        static final int TRANSACTION_readerVersionOf = 13;

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface in the same
            // process returns it, letting asInterface skip marshalling entirely.
            this.attachInterface(this, "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus");
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds a
         * matching one, and otherwise a new Proxy that forwards every call over the binder.
         */
        public static IRemotePcscServiceBtStatus asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                // The instanceof check guards against a local object registered under the same
                // descriptor that does not implement this interface; such a binder is wrapped in a
                // Proxy instead of being cast.
                return (iInterface != null && iInterface instanceof IRemotePcscServiceBtStatus ? (IRemotePcscServiceBtStatus) iInterface : new IRemotePcscServiceBtStatus.Stub.Proxy(iBinder));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Service-side dispatcher. Each case checks the token, reads arguments in the order the
         * Proxy wrote them, calls the implementation, then writes a no-exception marker followed
         * by any result, which is the layout the Proxy reads back.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // INTERFACE_TRANSACTION is the system query for which interface this binder serves; it
            // is answered with the descriptor alone, without a token check.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_connect:
                        // Throws SecurityException if the request does not begin with this
                        // descriptor, so a parcel meant for another interface is never read as
                        // arguments here.
                        data.enforceInterface(descriptor);
                        String reader = data.readString();
                        int result = this.connect(reader);
                        // The no-exception marker must precede the result: the Proxy calls
                        // readException first and only then reads the int.
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case TRANSACTION_connectionState:
                        data.enforceInterface(descriptor);
                        result = this.connectionState();
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case TRANSACTION_cancelConnect:
                        data.enforceInterface(descriptor);
                        this.cancelConnect();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_waitOnStatusChange:
                        data.enforceInterface(descriptor);
                        int timeout = data.readInt();
                        result = this.waitOnStatusChange(timeout);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case TRANSACTION_driverVersion:
                        data.enforceInterface(descriptor);
                        result = this.driverVersion();
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case TRANSACTION_readerVersion:
                        data.enforceInterface(descriptor);
                        result = this.readerVersion();
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case TRANSACTION_cryptoVersion:
                        data.enforceInterface(descriptor);
                        result = this.cryptoVersion();
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case TRANSACTION_registerBtStatusCallback:
                        data.enforceInterface(descriptor);
                        // The caller's callback arrives as a binder and is wrapped through the
                        // callback interface's own Stub, so the service can call back into the
                        // client process.
                        IRemotePcscClientBtStatusCallback callback = com.galrinex.android.pcsc.IRemotePcscClientBtStatusCallback.Stub.asInterface(data.readStrongBinder());
                        this.registerBtStatusCallback(callback);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_unregisterBtStatusCallback:
                        data.enforceInterface(descriptor);
                        callback = com.galrinex.android.pcsc.IRemotePcscClientBtStatusCallback.Stub.asInterface(data.readStrongBinder());
                        this.unregisterBtStatusCallback(callback);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_getPairedReaders:
                        data.enforceInterface(descriptor);
                        Map pairedReaders = this.getPairedReaders();
                        reply.writeNoException();
                        // The map is written with writeMap; the Proxy reads it with readHashMap,
                        // so both sides must keep this pairing.
                        reply.writeMap(pairedReaders);
                        return true;
                    case TRANSACTION_connectionStateOf:
                        data.enforceInterface(descriptor);
                        reader = data.readString();
                        result = this.connectionStateOf(reader);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case TRANSACTION_driverVersionOf:
                        data.enforceInterface(descriptor);
                        reader = data.readString();
                        result = this.driverVersionOf(reader);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case TRANSACTION_readerVersionOf:
                        data.enforceInterface(descriptor);
                        reader = data.readString();
                        result = this.readerVersionOf(reader);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    default:
                        // Unknown codes go to Binder.onTransact, which returns false for them;
                        // that false is what makes a Proxy fall back to the default
                        // implementation.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(descriptor);
                return true;
            }
        }

        /**
         * Installs the process-wide fallback only once: if it is unset and the argument is
         * non-null it is stored and true is returned, otherwise false. For example,
         * setDefaultImpl(a) returns true, then setDefaultImpl(b) returns false and a stays in
         * place.
         */
        public static boolean setDefaultImpl(IRemotePcscServiceBtStatus iRemotePcscServiceBtStatus) {
            if (com.galrinex.android.pcsc.IRemotePcscServiceBtStatus.Stub.Proxy.defaultImpl == null && iRemotePcscServiceBtStatus != null) {
                com.galrinex.android.pcsc.IRemotePcscServiceBtStatus.Stub.Proxy.defaultImpl = iRemotePcscServiceBtStatus;
                return true;
            } else {
                return false;
            }
        }

        public static IRemotePcscServiceBtStatus getDefaultImpl() {
            return com.galrinex.android.pcsc.IRemotePcscServiceBtStatus.Stub.Proxy.defaultImpl;
        }

        private static class Proxy implements IRemotePcscServiceBtStatus {
            private IBinder remote;
            /**
             * Static, so one fallback is shared by every Proxy in the process; it is public and
             * can be assigned directly, bypassing setDefaultImpl's set-once check.
             */
            public static IRemotePcscServiceBtStatus defaultImpl;

            /**
             * Holds the remote binder; all calls made through this Proxy go to it.
             */
            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Two-way call: writes the token and reader name, sends TRANSACTION_connect and
             * returns the int from the reply. The default implementation is used only when
             * transact returns false and one is set.
             */
            public int connect(String s) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                int result;
                // The labelled block lets the fallback path break out past the inner return with
                // result already set, so the outer return sends it back after the finally block
                // has recycled both parcels.
                done:
                {
                    try {
                        data.writeInterfaceToken(dsptr);
                        data.writeString(s);
                        // transact returns false when the receiving side did not handle the code;
                        // with no default set, execution goes on to readException, which then
                        // reports whatever the reply holds.
                        if (!this.remote.transact(Stub.TRANSACTION_connect, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            result = Stub.getDefaultImpl().connect(s);
                            break done;
                        }

                        // Rethrows an exception the service recorded in the reply; otherwise it
                        // consumes the no-exception marker so the next read lands on the int
                        // result.
                        reply.readException();
                        result = reply.readInt();
                    } finally {
                        // Parcels come from a shared pool, so both are returned on every path,
                        // including when transact or readException throws.
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            public int connectionState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                int result;
                done:
                {
                    try {
                        data.writeInterfaceToken(dsptr);
                        if (!this.remote.transact(Stub.TRANSACTION_connectionState, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            result = Stub.getDefaultImpl().connectionState();
                            break done;
                        }

                        reply.readException();
                        result = reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            /**
             * Sends TRANSACTION_cancelConnect with only the token. With no return value, success
             * means readException found no error; the fallback runs only when transact returns
             * false and a default is set.
             */
            public void cancelConnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                try {
                    data.writeInterfaceToken(dsptr);
                    // This condition is the inverse of the fallback test used elsewhere: a handled
                    // call, or one with no default available, reads the reply and returns; only
                    // the remaining case reaches the default.
                    if (this.remote.transact(Stub.TRANSACTION_cancelConnect, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().cancelConnect();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends the timeout as one int. The flags value 0 makes this a synchronous
             * transaction, so the thread waits for as long as the service's waitOnStatusChange
             * takes before the result is read.
             */
            public int waitOnStatusChange(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                int result;
                done:
                {
                    try {
                        data.writeInterfaceToken(dsptr);
                        data.writeInt(i);
                        if (!this.remote.transact(Stub.TRANSACTION_waitOnStatusChange, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            result = Stub.getDefaultImpl().waitOnStatusChange(i);
                            break done;
                        }

                        reply.readException();
                        result = reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            /**
             * Same protocol as the other getters, written without the labelled block: the try
             * returns either the reply's int or the fallback's result, and finally recycles both
             * parcels before either return completes.
             */
            public int driverVersion() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String descriptor = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";
                try {
                    parcel.writeInterfaceToken(descriptor);
                    if (remote.transact(Stub.TRANSACTION_driverVersion, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    } else {
                        return Stub.getDefaultImpl().driverVersion();
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Token-only request; the reply carries one int read after the exception marker.
             */
            public int readerVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                int result;
                done:
                {
                    try {
                        data.writeInterfaceToken(dsptr);
                        if (!this.remote.transact(Stub.TRANSACTION_readerVersion, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            result = Stub.getDefaultImpl().readerVersion();
                            break done;
                        }

                        reply.readException();
                        result = reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            /**
             * Token-only request for a single int, with the same fallback rule as the other
             * getters.
             */
            public int cryptoVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                int result;
                done:
                {
                    try {
                        data.writeInterfaceToken(dsptr);
                        if (!this.remote.transact(Stub.TRANSACTION_cryptoVersion, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            result = Stub.getDefaultImpl().cryptoVersion();
                            break done;
                        }

                        reply.readException();
                        result = reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            /**
             * Passes the callback as a strong binder so the service can call back into this
             * process. A null callback is sent as a null binder rather than failing here.
             */
            public void registerBtStatusCallback(IRemotePcscClientBtStatusCallback iRemotePcscClientBtStatusCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                done:
                {
                    try {
                        data.writeInterfaceToken("com.galrinex.android.pcsc.IRemotePcscServiceBtStatus");
                        IBinder binder;
                        if (iRemotePcscClientBtStatusCallback != null) {
                            binder = iRemotePcscClientBtStatusCallback.asBinder();
                        } else {
                            binder = null;
                        }

                        data.writeStrongBinder(binder);
                        // When the call was handled, or no default exists, the reply's exception
                        // is checked and the block is left; otherwise the same callback object is
                        // handed to the default implementation.
                        if (this.remote.transact(Stub.TRANSACTION_registerBtStatusCallback, data, reply, 0) || Stub.getDefaultImpl() == null) {
                            reply.readException();
                            break done;
                        }

                        Stub.getDefaultImpl().registerBtStatusCallback(iRemotePcscClientBtStatusCallback);
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return;
                }


            }

            /**
             * Mirrors registration: the callback's binder is what the service receives, so
             * unregistering needs the same object whose asBinder was sent when registering.
             */
            public void unregisterBtStatusCallback(IRemotePcscClientBtStatusCallback iRemotePcscClientBtStatusCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                done:
                {
                    try {
                        data.writeInterfaceToken("com.galrinex.android.pcsc.IRemotePcscServiceBtStatus");
                        IBinder binder;
                        if (iRemotePcscClientBtStatusCallback != null) {
                            binder = iRemotePcscClientBtStatusCallback.asBinder();
                        } else {
                            binder = null;
                        }

                        data.writeStrongBinder(binder);
                        if (this.remote.transact(Stub.TRANSACTION_unregisterBtStatusCallback, data, reply, 0) || Stub.getDefaultImpl() == null) {
                            reply.readException();
                            break done;
                        }

                        Stub.getDefaultImpl().unregisterBtStatusCallback(iRemotePcscClientBtStatusCallback);
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return;
                }


            }

            /**
             * Token-only request whose reply is a map written by writeMap on the service side.
             */
            public Map getPairedReaders() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                Map result;
                done:
                {
                    try {
                        data.writeInterfaceToken(dsptr);
                        if (!this.remote.transact(Stub.TRANSACTION_getPairedReaders, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            result = Stub.getDefaultImpl().getPairedReaders();
                            break done;
                        }

                        reply.readException();
                        // The Proxy's class loader is used to rebuild any Parcelable or
                        // Serializable entries in the map.
                        result = reply.readHashMap(this.getClass().getClassLoader());
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            /**
             * Sends the reader name as a string; onTransact reads it with readString in the same
             * position before calling connectionStateOf.
             */
            public int connectionStateOf(String s) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                int result;
                done:
                {
                    try {
                        data.writeInterfaceToken(dsptr);
                        data.writeString(s);
                        if (!this.remote.transact(Stub.TRANSACTION_connectionStateOf, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            result = Stub.getDefaultImpl().connectionStateOf(s);
                            break done;
                        }

                        reply.readException();
                        result = reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            /**
             * Same layout as connectionStateOf: the token, then the reader name, then a single int
             * read back from the reply.
             */
            public int driverVersionOf(String s) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                int result;
                done:
                {
                    try {
                        data.writeInterfaceToken(dsptr);
                        data.writeString(s);
                        if (!this.remote.transact(Stub.TRANSACTION_driverVersionOf, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            result = Stub.getDefaultImpl().driverVersionOf(s);
                            break done;
                        }

                        reply.readException();
                        result = reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            /**
             * Same layout as driverVersionOf, using TRANSACTION_readerVersionOf.
             */
            public int readerVersionOf(String s) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String dsptr = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

                int result;
                done:
                {
                    try {
                        data.writeInterfaceToken(dsptr);
                        data.writeString(s);
                        if (!this.remote.transact(Stub.TRANSACTION_readerVersionOf, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            result = Stub.getDefaultImpl().readerVersionOf(s);
                            break done;
                        }

                        reply.readException();
                        result = reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }
        }
    }

    /**
     * No-op implementation: every int method returns 0, getPairedReaders returns null and the void
     * methods do nothing. It can be given to setDefaultImpl or subclassed to override only some
     * methods.
     */
    public static class Default implements IRemotePcscServiceBtStatus {
        /**
         * Returns null because this object is not backed by any binder and cannot be sent across
         * processes.
         */
        public IBinder asBinder() {
            return null;
        }

        public void cancelConnect() throws RemoteException {
        }

        public int connect(String s) throws RemoteException {
            return 0;
        }

        public int connectionState() throws RemoteException {
            return 0;
        }

        public int connectionStateOf(String s) throws RemoteException {
            return 0;
        }

        public int cryptoVersion() throws RemoteException {
            return 0;
        }

        public int driverVersion() throws RemoteException {
            return 0;
        }

        public int driverVersionOf(String s) throws RemoteException {
            return 0;
        }

        public Map getPairedReaders() throws RemoteException {
            return null;
        }

        public int readerVersion() throws RemoteException {
            return 0;
        }

        public int readerVersionOf(String s) throws RemoteException {
            return 0;
        }

        public void registerBtStatusCallback(IRemotePcscClientBtStatusCallback callback) throws RemoteException {
        }

        public void unregisterBtStatusCallback(IRemotePcscClientBtStatusCallback callback) throws RemoteException {
        }

        public int waitOnStatusChange(int i) throws RemoteException {
            return 0;
        }
    }
}
