/*
 * Defines a small Binder interface that reports a service version, whether a key is required, and
 * a license state object, along with its client Proxy and server Stub. Calls follow the same path
 * as the other service interfaces: the Proxy writes the interface token, transacts with a fixed
 * code, checks the exception header and reads the result, while onTransact checks the token, calls
 * the implementation and writes the header and result. A boolean travels as an int and the state
 * object travels behind an int presence marker, so both sides must agree on these encodings. A
 * single process-wide fallback set through setDefaultImpl answers when transact returns false.
 */
package com.galrinex.android.pcsc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galrinex.android.pcsc.type.PcscServiceLicenseState;

/**
 * All three calls take no arguments; only state returns an object, which is rebuilt from the reply
 * on the client.
 */
public interface IRemotePcscServiceLicense extends IInterface {
    int serviceVersion() throws RemoteException;

    boolean keyRequired() throws RemoteException;

    PcscServiceLicenseState state() throws RemoteException;

    /**
     * A service extends this class and implements the three methods; asInterface returns it
     * directly for callers in the same process and wraps it in a Proxy otherwise.
     */
    public abstract static class Stub extends Binder implements IRemotePcscServiceLicense {
        private static final String DESCRIPTOR = "com.galrinex.android.pcsc.IRemotePcscServiceLicense";
        /**
         * Codes must match between Proxy and onTransact; they number the methods from 1 in the
         * order they are declared.
         */
        static final int TRANSACTION_serviceVersion = 1;
        static final int TRANSACTION_keyRequired = 2;
        static final int TRANSACTION_state = 3;

        public Stub() {
            this.attachInterface(this, "com.galrinex.android.pcsc.IRemotePcscServiceLicense");
        }

        public static IRemotePcscServiceLicense asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.galrinex.android.pcsc.IRemotePcscServiceLicense");
                return (IRemotePcscServiceLicense) (iInterface != null && iInterface instanceof IRemotePcscServiceLicense ? (IRemotePcscServiceLicense) iInterface : new IRemotePcscServiceLicense.Stub.Proxy(binder));
            }
        }

        public static IRemotePcscServiceLicense getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Only the first non-null implementation is kept; it returns false once one is installed
         * or when impl is null.
         */
        public static boolean setDefaultImpl(IRemotePcscServiceLicense impl) {
            if (Proxy.defaultImpl == null && impl != null) {
                Proxy.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Checks the token, runs the requested method and writes the reply as header plus payload;
         * unknown codes fall through to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            boolean result;
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_serviceVersion:
                        data.enforceInterface(descriptor);
                        int version = this.serviceVersion();
                        reply.writeNoException();
                        reply.writeInt(version);
                        return true;
                    case TRANSACTION_keyRequired:
                        data.enforceInterface(descriptor);
                        result = this.keyRequired();
                        reply.writeNoException();
                        // Booleans are sent as int 1 for true and 0 for false; the Proxy maps any
                        // nonzero value to true.
                        reply.writeInt(result ? 1 : 0);
                        return true;
                    case TRANSACTION_state:
                        data.enforceInterface(descriptor);
                        PcscServiceLicenseState state = this.state();
                        reply.writeNoException();
                        // A presence marker precedes the object: 1 then its fields, or a lone 0
                        // for null, which lets the Proxy return null without parsing.
                        if (state != null) {
                            reply.writeInt(1);
                            // The flag 1 equals Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking
                            // the object as a return value.
                            state.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }

                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // Answers the Binder interface-name query with the descriptor, before any token
                // check.
                reply.writeString(descriptor);
                result = true;
                return result;
            }
        }

        private static class Proxy implements IRemotePcscServiceLicense {
            private IBinder remote;
            public static IRemotePcscServiceLicense defaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public int serviceVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String descriptor = "com.galrinex.android.pcsc.IRemotePcscServiceLicense";

                int result;
                done:
                {
                    try {
                        data.writeInterfaceToken(descriptor);
                        IBinder binder = this.remote;
                        // Reads the reply when the call went through or no fallback is installed;
                        // only a false transact with a fallback present skips to the fallback.
                        if (binder.transact(Stub.TRANSACTION_serviceVersion, data, reply, 0) || Stub.getDefaultImpl() == null) {
                            reply.readException();
                            result = reply.readInt();
                            break done;
                        }

                        result = Stub.getDefaultImpl().serviceVersion();
                    } finally {
                        // Both pooled parcels are recycled on every path, including early breaks
                        // and exceptions.
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            public boolean keyRequired() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String descriptor = "com.galrinex.android.pcsc.IRemotePcscServiceLicense";

                boolean result;
                done:
                {
                    try {
                        data.writeInterfaceToken(descriptor);
                        IBinder binder = this.remote;
                        boolean fallback;
                        if (binder.transact(Stub.TRANSACTION_keyRequired, data, reply, 0) || Stub.getDefaultImpl() == null) {
                            reply.readException();
                            // Decodes the int flag: 1 gives true and 0 gives false, matching the
                            // writer's 1 or 0.
                            if (reply.readInt() != 0) {
                                result = true;
                                break done;
                            }

                            fallback = false;
                            result = fallback;
                            break done;
                        }

                        result = Stub.getDefaultImpl().keyRequired();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    return result;
                }

                return result;
            }

            public PcscServiceLicenseState state() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String descriptor = "com.galrinex.android.pcsc.IRemotePcscServiceLicense";

                PcscServiceLicenseState result;
                done:
                {
                    try {
                        data.writeInterfaceToken(descriptor);
                        IBinder binder = this.remote;
                        // The reply holds the exception header, the presence marker and then, if
                        // the marker is nonzero, the state written with writeToParcel.
                        if (binder.transact(Stub.TRANSACTION_state, data, reply, 0) || Stub.getDefaultImpl() == null) {
                            reply.readException();
                            PcscServiceLicenseState state;
                            if (reply.readInt() != 0) {
                                // CREATOR must read the fields in the same order writeToParcel
                                // wrote them, or later values come out shifted.
                                state = PcscServiceLicenseState.CREATOR.createFromParcel(reply);
                            } else {
                                state = null;
                            }

                            result = state;
                            break done;
                        }

                        result = Stub.getDefaultImpl().state();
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
     * Fallback with no binder: keyRequired returns false, serviceVersion returns 0 and state
     * returns null.
     */
    public static class Default implements IRemotePcscServiceLicense {
        public IBinder asBinder() {
            return null;
        }

        public boolean keyRequired() throws RemoteException {
            return false;
        }

        public int serviceVersion() throws RemoteException {
            return 0;
        }

        /**
         * Returns null, which is the same value the Proxy produces when the service sends a zero
         * presence marker.
         */
        public PcscServiceLicenseState state() throws RemoteException {
            return null;
        }
    }
}
