/*
 * Defines the control contract for the session manager service: a query for whether a session
 * exists for an id, and a command to terminate the session. asInterface hands callers either the
 * local implementation or a SessionManagerProxy around a remote binder. Unlike the notifier
 * contracts, these calls are synchronous. The proxy waits for a reply parcel, into which the
 * stub's onTransact writes a no-exception marker and, for hasSession, the result.
 */
package sessionservice;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for controlling the session manager service
 */
public interface SessionManagerInterface extends IInterface {
    boolean hasSession(String id) throws RemoteException;
    void terminateSession() throws RemoteException;

    public static abstract class SessionManagerStub extends android.os.Binder implements SessionManagerInterface {
        public SessionManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public static SessionManagerInterface asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local implementation is returned as is, so same-process calls avoid parcelling;
            // anything else is wrapped in a proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof SessionManagerInterface) {
                return (SessionManagerInterface) iin;
            }
            return new SessionManagerStub.SessionManagerProxy(obj);
        }

        /**
         * These codes form the wire contract, so the proxy and the stub must use the same value
         * for each method.
         */
        static final int TRANSACTION_hasSession = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_terminateSession = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;

        private static class SessionManagerProxy implements SessionManagerInterface {
            private android.os.IBinder remote;

            public static SessionManagerInterface defaultImpl;

            SessionManagerProxy(android.os.IBinder remoteIn) {
                this.remote = remoteIn;
            }

            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean hasSession(String packageId) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageId);
                    // Flags of 0 make transact block until the reply parcel is filled. If transact
                    // reports false and a default implementation exists, the answer comes from
                    // that default.
                    boolean _status = remote.transact(TRANSACTION_hasSession, data, reply, 0);
                    if (!_status && SessionManagerStub.getDefault() != null) {
                        return SessionManagerStub.getDefault().hasSession(packageId);
                    }
                    // Rethrows any exception the remote side recorded in the reply before the
                    // result is read; after that, a nonzero int means true, matching the stub's 1
                    // or 0.
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    // Both parcels come from the pool and go back to it in finally, even when the
                    // call throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void terminateSession() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(TRANSACTION_terminateSession, data, reply, 0);
                    if (!_status && SessionManagerStub.getDefault() != null) {
                        SessionManagerStub.getDefault().terminateSession();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static SessionManagerInterface getDefault() {
            return SessionManagerProxy.defaultImpl;
        }

        static final String DESCRIPTOR = "com.pelvaro.client.sessionmanager.ISessionManagerServiceInterface";

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {

                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_hasSession: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageId = data.readString();
                    boolean ret = hasSession(packageId);
                    // The no-exception marker must precede the result, so that the proxy's
                    // readException and readInt consume the reply in the order it was written.
                    reply.writeNoException();
                    reply.writeInt((ret ? 1 : 0));
                    return true;
                }
                case TRANSACTION_terminateSession: {
                    data.enforceInterface(DESCRIPTOR);
                    terminateSession();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
