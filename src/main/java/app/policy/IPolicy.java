/*
 * Defines a binder interface for reading managed policy across processes. Stub handles the service
 * side: it checks the interface token, dispatches each transaction code to a getter, a restriction
 * reload or callback registration, and writes results into the reply. Proxy is the caller's side
 * and issues only code 5, whose reply carries the whole restrictions bundle. A bundle travels as a
 * presence int of 1 or 0 followed by its contents when present, and a boolean travels as a nonzero
 * or zero int.
 */
package app.policy;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPolicy extends IInterface {

    Bundle getPolicyBundle() throws RemoteException;

     public static abstract class Stub extends Binder implements IPolicy {
        private static final String DESCRIPTOR = "com.pelvaro.Receiver.managepolicy.IPolicy";
            /**
             * Zero marks an absent bundle or false; DEFAULT_ID + 1, that is 1, marks a present
             * bundle or true and is also the flags value passed to writeToParcel.
             */
            public static final int DEFAULT_ID = 0x0;


        /**
         * attachInterface lets queryLocalInterface with this descriptor return the object itself
         * to in-process callers, so their calls skip parcels.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

         // The calls go to PolicyImpl, the only implementation of this stub
         @Override
         public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
             switch (code) {
                 // Answers the framework's descriptor query without enforcing a token.
                 case INTERFACE_TRANSACTION:
                     reply.writeString(DESCRIPTOR);
                     return true;
                 // Sends the restrictions field as it is, the same bundle Proxy.getPolicyBundle
                 // reads; writeNoException must come before the presence int because the proxy
                 // reads the exception header first.
                 case 5: {
                     data.enforceInterface(DESCRIPTOR);
                     // Any Stub subclass other than PolicyImpl makes these casts throw
                     // ClassCastException.
                     Bundle restrictions = ((PolicyImpl) this).restrictions;
                     reply.writeNoException();
                     if ((restrictions != null)) {
                         reply.writeInt(DEFAULT_ID + 1);
                         restrictions.writeToParcel(reply, DEFAULT_ID + 1);
                     } else {
                         reply.writeInt(DEFAULT_ID);
                     }
                     return true;
                 }

                 // Reloads restrictions from the system; the reply carries only the no-exception
                 // header.
                 case 7: {
                     data.enforceInterface(DESCRIPTOR);
                     ((PolicyImpl) this).loadRestrictions();
                     reply.writeNoException();
                     return true;
                 }

                 case 8: {
                     data.enforceInterface(DESCRIPTOR);
                     // A null binder registers null; an in-process binder yields the local
                     // callback object, and a remote one is wrapped in a Proxy that sends oneway
                     // calls.
                     IBinder binder = data.readStrongBinder();
                     IPolicyCallback _arg0;
                     if (binder == null) {
                         _arg0 = null;
                     } else {
                         IInterface iin = binder.queryLocalInterface("com.pelvaro.Receiver.managepolicy.IPolicyCallback");
                         _arg0 = iin instanceof IPolicyCallback ? (IPolicyCallback) iin : new IPolicyCallback.Stub.Proxy(binder);
                     }
                     ((PolicyImpl) this).registerCallback(_arg0);
                     reply.writeNoException();
                     return true;
                 }

                 // Reads the key, then the default, in the order the caller wrote them; the getter
                 // returns the default when restrictions lack the key.
                 case 1: {
                     data.enforceInterface(DESCRIPTOR);
                     String _arg0;
                     _arg0 = data.readString();
                     String _arg1;
                     _arg1 = data.readString();
                     String _result = ((PolicyImpl) this).getStringOrDefault(_arg0, _arg1);
                     reply.writeNoException();
                     reply.writeString(_result);
                     return true;
                 }

                 case 2: {
                     data.enforceInterface(DESCRIPTOR);
                     String _arg0;
                     _arg0 = data.readString();
                     boolean _arg1;
                     // Any nonzero int decodes as true, so 1 and -1 both give true; the result is
                     // written back as exactly 1 or 0.
                     _arg1 = (DEFAULT_ID != data.readInt());
                     boolean _result = ((PolicyImpl) this).getBooleanOrDefault(_arg0, _arg1);
                     reply.writeNoException();
                     reply.writeInt(_result ? DEFAULT_ID + 1 : DEFAULT_ID);
                     return true;
                 }

                 case 3: {
                     data.enforceInterface(DESCRIPTOR);
                     String _arg0;
                     _arg0 = data.readString();
                     int _arg1;
                     _arg1 = data.readInt();
                     int _result = ((PolicyImpl) this).getIntOrDefault(_arg0, _arg1);
                     reply.writeNoException();
                     reply.writeInt(_result);
                     return true;
                 }

                 // The long variant must read and write 8-byte longs; reading an int here would
                 // shift every later field in the parcel.
                 case 6: {
                     data.enforceInterface(DESCRIPTOR);
                     String _arg0;
                     _arg0 = data.readString();
                     long _arg1;
                     _arg1 = data.readLong();
                     long _result = ((PolicyImpl) this).getLongOrDefault(_arg0, _arg1);
                     reply.writeNoException();
                     reply.writeLong(_result);
                     return true;
                 }

                 // Returns the nested bundle stored under the key, or null; null is sent as a 0
                 // presence int, so the caller can tell it apart from an empty bundle.
                 case 4: {
                     data.enforceInterface(DESCRIPTOR);
                     String _arg0;
                     _arg0 = data.readString();
                     Bundle _result = ((PolicyImpl) this).getBundleValue(_arg0);
                     reply.writeNoException();
                     if ((_result != null)) {
                         reply.writeInt(1);
                         _result.writeToParcel(reply, 1);
                     } else {
                         reply.writeInt(DEFAULT_ID);
                     }
                     return true;
                 }

             }
             // Codes not listed fall to Binder's default handling.
             return super.onTransact(code, data, reply, flags);
         }

         /**
          * Wraps a remote binder; only getPolicyBundle is marshalled here.
          */
         public static class Proxy implements IPolicy {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle getPolicyBundle() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call wait for the stub, so reply is filled when transact
                    // returns.
                    boolean _status = remote.transact(5, data, reply, 0);
                    if (!_status) {
                        int defaultId = DEFAULT_ID;
                    }
                    // Rethrows an exception the stub wrote; on success it consumes the
                    // no-exception header.
                    reply.readException();
                    // Mirrors the stub's presence int: nonzero means a bundle follows, and
                    // Bundle.CREATOR rebuilds it.
                    if ((DEFAULT_ID != reply.readInt())) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }


         }
    }
}
