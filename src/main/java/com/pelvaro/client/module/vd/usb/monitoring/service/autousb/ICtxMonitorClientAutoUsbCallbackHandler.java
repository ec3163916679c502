/*
 * Binder interface with one declared call that sends a list of devices across processes and reads
 * the list back. Stub receives transactions and dispatches them to the implementation, Proxy wraps
 * a remote binder and turns the call into a transaction, and asInterface chooses between the two.
 * The list goes out in the request and comes back in the reply, so after a remote call the
 * caller's list holds whatever the receiving side left in it. A static default implementation may
 * be set once, for use when a transaction is not handled.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.autousb;

import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;

public interface ICtxMonitorClientAutoUsbCallbackHandler extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements ICtxMonitorClientAutoUsbCallbackHandler {
        private static final String DESCRIPTOR = "com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // returns it to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICtxMonitorClientAutoUsbCallbackHandler
         * interface, generating a proxy if needed.
         */
        public static ICtxMonitorClientAutoUsbCallbackHandler asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process yields the Stub itself, so no parceling is done; any
            // other binder gets wrapped in a new Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICtxMonitorClientAutoUsbCallbackHandler))) {
                return ((ICtxMonitorClientAutoUsbCallbackHandler) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_tryStartAutoRedirectionFor: {
                    // Throws if the interface token that Proxy wrote first does not match
                    // DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    java.util.List<CtxUsbDevice> devices;
                    devices = data.createTypedArrayList(CtxUsbDevice.CREATOR);
                    this.tryStartAutoRedirectionFor(devices);
                    reply.writeNoException();
                    // The list, possibly changed by the implementation, is written after the
                    // no-exception marker so that Proxy can read both back in the same order.
                    reply.writeTypedList(devices);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ICtxMonitorClientAutoUsbCallbackHandler {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void tryStartAutoRedirectionFor(java.util.List<CtxUsbDevice> ctxUsbDevices) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(ctxUsbDevices);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_tryStartAutoRedirectionFor, _data, _reply, 0);
                    // If the remote side did not handle the code and a default implementation is
                    // set, the call goes to that implementation instead of reading the reply.
                    if (!_status && getDefaultImpl() != null) {

                        getDefaultImpl().tryStartAutoRedirectionFor(ctxUsbDevices);
                        return;
                    }
                    _reply.readException();
                    // readException first throws any exception the other side reported; after
                    // that, the caller's own list is refilled with the devices from the reply.
                    _reply.readTypedList(ctxUsbDevices, CtxUsbDevice.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static ICtxMonitorClientAutoUsbCallbackHandler sDefaultImpl;
        }

        static final int TRANSACTION_tryStartAutoRedirectionFor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Succeeds at most once: a second call after one is set throws, and a null argument leaves
         * it unset and returns false.
         */
        public static boolean setDefaultImpl(ICtxMonitorClientAutoUsbCallbackHandler impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ICtxMonitorClientAutoUsbCallbackHandler getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    void tryStartAutoRedirectionFor(java.util.List<CtxUsbDevice> ctxUsbDevices) throws android.os.RemoteException;

    class Default implements ICtxMonitorClientAutoUsbCallbackHandler {
        @Override
        public void tryStartAutoRedirectionFor(java.util.List<CtxUsbDevice> ctxUsbDevices) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
