/*
 * Binder interface for sending a launch intent, attaching a notifier to a session, closing a
 * session, and reporting session state, data and changes across processes. On the proxy side, each
 * call writes the descriptor token and its arguments into a Parcel and sends them one-way under a
 * transaction code. On the stub side, onTransact checks the token, reads the arguments in the same
 * order and calls the implementation. asInterface chooses between the local object and a proxy, so
 * callers use the same interface in either process.
 */
package sessionservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface that allows new session start notifications
 * and allows a notifier to attach and handle process change events.
 */
public interface SessionMasterInterface extends IInterface {
    void sendIntent(Intent intent) throws RemoteException;
    void attachNotifier(AlraDexNotifier notifier, int sessionId, int offset) throws RemoteException;
    void closeSession(int session) throws RemoteException;
    void setSessionState(int session, int state) throws RemoteException;
    void updateSessionData(int session, Bundle data) throws RemoteException;
    void onSessionChanged(int session, int state) throws RemoteException;

    /** Binder base that dispatches incoming transactions to the implementation */
    public static abstract class SessionMasterStub extends android.os.Binder implements SessionMasterInterface {
        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface in the same process
         * return it, so asInterface skips the proxy for local callers.
         */
        public SessionMasterStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Returns null for a null binder and the local implementation when the binder lives in
         * this process. Otherwise it wraps the remote binder in a proxy whose calls go through
         * transact.
         */
        public static SessionMasterInterface asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof SessionMasterInterface) {
                return (SessionMasterInterface) iin;
            }
            return new SessionMasterProxy(obj);
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, so sendLaunchIntent is 1 and
         * updateSessionData is 6. Both sides must agree on these values. The numbering differs
         * from the method declaration order, so match codes by name.
         */
        static final int TRANSACTION_sendLaunchIntent = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_attachNotifier = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_closeSession = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onSessionChanged = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setSessionState = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_updateSessionData = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;

        /**
         * Interface token written first by every proxy call and checked by enforceInterface; both
         * processes must use the same string.
         */
        static final String DESCRIPTOR = "com.pelvaro.client.sessionmanager.ISMMasterInterface";

        /** Proxy forwarding calls to a remote binder */
        private static class SessionMasterProxy implements SessionMasterInterface {
            private android.os.IBinder remote;

            /**
             * Fallback each proxy method uses when transact returns false; while it is null, a
             * failed transact is ignored without error.
             */
            public static SessionMasterInterface defaultImpl;

            SessionMasterProxy(android.os.IBinder remoteIn) {
                this.remote = remoteIn;
            }

            public android.os.IBinder asBinder() {
                return remote;
            }

            /**
             * A leading int marks whether an intent follows: a null intent travels as a single 0
             * and arrives as null on the stub side. FLAG_ONEWAY with a null reply means the call
             * returns without waiting for the receiver and learns nothing of its outcome.
             */
            public void sendIntent(Intent intent) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = remote.transact(TRANSACTION_sendLaunchIntent, data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && SessionMasterStub.getDefault() != null) {
                        SessionMasterStub.getDefault().sendIntent(intent);
                    }
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }


            @Override
            public void attachNotifier(AlraDexNotifier notifier, int sessionId, int offset) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The notifier crosses as a binder reference, or null; the receiving stub
                    // rebuilds an AlraDexNotifier from it through AlraDexNotifierStub.asInterface.
                    data.writeStrongBinder((notifier != null) ? (notifier.asBinder()) : null);
                    data.writeInt(sessionId);
                    data.writeInt(offset);
                    boolean _status = remote.transact(TRANSACTION_attachNotifier, data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && SessionMasterStub.getDefault() != null) {
                        SessionMasterStub.getDefault().attachNotifier(notifier, sessionId, offset);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void closeSession(int session) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(session);
                    boolean _status = remote.transact(TRANSACTION_closeSession, data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && SessionMasterStub.getDefault() != null) {
                        SessionMasterStub.getDefault().closeSession(session);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setSessionState(int session, int state) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(session);
                    data.writeInt(state);
                    boolean _status = remote.transact(TRANSACTION_setSessionState, data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && SessionMasterStub.getDefault() != null) {
                        SessionMasterStub.getDefault().setSessionState(session, state);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void updateSessionData(int session, Bundle data) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(session);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = remote.transact(TRANSACTION_updateSessionData, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && SessionMasterStub.getDefault() != null) {
                        SessionMasterStub.getDefault().updateSessionData(session, data);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onSessionChanged(int session, int state) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(session);
                    data.writeInt(state);
                    boolean _status = remote.transact(TRANSACTION_onSessionChanged, data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && SessionMasterStub.getDefault() != null) {
                        SessionMasterStub.getDefault().onSessionChanged(session, state);
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        public static SessionMasterInterface getDefault() {
            return SessionMasterProxy.defaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query with DESCRIPTOR so the caller can confirm which
                // interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendLaunchIntent: {
                    // enforceInterface throws before any argument is read when the token at the
                    // front of the parcel is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent = null;
                    if (0 != data.readInt()) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    // Runs on a binder thread of the receiving process while the sender has
                    // already returned, since the call was one-way.
                    this.sendIntent(intent);
                    return true;
                }
                case TRANSACTION_attachNotifier: {
                    data.enforceInterface(DESCRIPTOR);
                    AlraDexNotifier notifier;
                    notifier = AlraDexNotifier.AlraDexNotifierStub.asInterface(data.readStrongBinder());
                    int sessionId = data.readInt();
                    int offset = data.readInt();
                    this.attachNotifier(notifier, sessionId, offset);
                    return true;
                }
                case TRANSACTION_closeSession: {
                    data.enforceInterface(DESCRIPTOR);
                    int session = data.readInt();
                    this.closeSession(session);
                    return true;
                }
                case TRANSACTION_setSessionState: {
                    data.enforceInterface(DESCRIPTOR);
                    int session = data.readInt();
                    int state = data.readInt();
                    this.setSessionState(session, state);
                    return true;
                }
                case TRANSACTION_updateSessionData: {
                    data.enforceInterface(DESCRIPTOR);
                    int session = data.readInt();
                    android.os.Bundle sessionData = null;
                    if (0 != data.readInt()) {
                        sessionData = android.os.Bundle.CREATOR.createFromParcel(data);
                    }
                    this.updateSessionData(session, sessionData);
                    return true;
                }
                case TRANSACTION_onSessionChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The values read here as procId and count are the session and state the proxy
                    // wrote, passed through in that order.
                    int procId = data.readInt();
                    int count = data.readInt();
                    this.onSessionChanged(procId, count);
                    return true;
                }
            }

            // Codes not listed above fall through to Binder's default handling, which returns
            // false for codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
