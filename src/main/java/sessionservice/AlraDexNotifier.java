/*
 * Defines the callback contract through which another process pushes session process state and
 * data to this side over Binder. A caller gets an AlraDexNotifier from an IBinder through
 * AlraDexNotifierStub.asInterface: either the local object itself or an AlraDexNotifierProxy. The
 * proxy writes each call into a Parcel tagged with DESCRIPTOR and a transaction code. The
 * receiving stub's onTransact reads the same fields in the same order and invokes the
 * implementation. Both calls are one-way, so the sender does not wait and gets no result or remote
 * exception back.
 */
package sessionservice;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for receiving process state and data events
 * regarding a running session.
 */
public interface AlraDexNotifier  extends IInterface {
    void onProcessState(int state) throws RemoteException;
    void onProcessData(Bundle data) throws RemoteException;

    /** Binder base that dispatches incoming transactions to the implementation */
    public static abstract class AlraDexNotifierStub extends android.os.Binder implements AlraDexNotifier {
        public AlraDexNotifierStub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public static AlraDexNotifier asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Same-process callers get the implementation itself and skip parcelling; a binder
            // from another process has no local interface and is wrapped in a proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AlraDexNotifier) {
                return (AlraDexNotifier) iin;
            }
            return new AlraDexNotifierProxy(obj);
        }

        /**
         * Transaction codes are the wire contract shared by proxy and stub, so both ends must
         * agree on each value.
         */
        static final int TRANSACTION_onProcessState = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onProcessData = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;

        static final String DESCRIPTOR = "com.pelvaro.client.sessionmanager.IAlraDexNotifier";

        /** Proxy for transactions between two processes */
        private static class AlraDexNotifierProxy implements AlraDexNotifier {
            private android.os.IBinder remote;

            public static AlraDexNotifier defaultImpl;

            AlraDexNotifierProxy(android.os.IBinder remoteIn) {
                this.remote = remoteIn;
            }

            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void onProcessState(int state) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    // FLAG_ONEWAY with a null reply parcel returns without waiting for the remote
                    // handler. When transact reports false and a default implementation is set,
                    // the call is repeated on that default.
                    boolean _status = remote.transact(TRANSACTION_onProcessState, data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && AlraDexNotifierStub.getDefault() != null) {
                        AlraDexNotifierStub.getDefault().onProcessState(state);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onProcessData(Bundle data) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A leading int flags presence: 1 followed by the bundle, or 0 alone, so a
                    // null bundle reaches the stub as null.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = remote.transact(TRANSACTION_onProcessData, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && AlraDexNotifierStub.getDefault() != null) {
                        AlraDexNotifierStub.getDefault().onProcessData(data);
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        public static AlraDexNotifier getDefault() {
            return AlraDexNotifierProxy.defaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onProcessState: {
                    // Checks the token written by writeInterfaceToken; a mismatched descriptor
                    // makes it throw instead of dispatching.
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    this.onProcessState(state);
                    return true;
                }
                case TRANSACTION_onProcessData: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Bundle data_ = null;
                    // Mirrors the proxy's presence flag: for example, a 0 skips bundle creation
                    // and onProcessData receives null.
                    if (0 != data.readInt()) {
                        data_ = android.os.Bundle.CREATOR.createFromParcel(data);
                    }
                    this.onProcessData(data_);
                    return true;
                }
            }
            // Codes not handled here, including unknown ones, fall through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
