/*
 * Defines a oneway binder callback that tells a registered listener the policy changed. The
 * listener's Stub runs onChanged when code 1 arrives, and Proxy, which the policy service stores
 * on registration, sends that code without waiting for a reply.
 */
package app.policy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPolicyCallback extends IInterface {

    void onChanged() throws RemoteException;

    public static abstract class Stub extends Binder implements IPolicyCallback {
        private static final String DESCRIPTOR = "com.pelvaro.Receiver.managepolicy.IPolicyCallback";

        /**
         * Zero default used by the Proxy's transact status check.
         */
        public static final int DEFAULT_ID = 0x0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    // No reply is written, matching the oneway call whose reply parcel is null.
                    data.enforceInterface(DESCRIPTOR);
                    onChanged();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IPolicyCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onChanged() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY makes transact return without waiting for the listener, so an
                    // exception thrown in onChanged never reaches the caller.
                    boolean _status = remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                    if (!_status) {
                        int defaultId = DEFAULT_ID;
                    }
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
