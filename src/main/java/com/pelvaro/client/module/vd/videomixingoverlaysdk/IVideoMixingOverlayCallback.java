/*
 * Defines a Binder interface with two calls, a one-way log message and a query for an integer
 * video scaling mode, and supplies both of its sides. A caller turns an IBinder into the interface
 * with Stub.asInterface. Across processes, the Proxy writes the arguments into a Parcel in a fixed
 * order, and Stub.onTransact on the receiving side reads them back in that same order and calls
 * the local implementation. A static default implementation answers proxy calls whose transaction
 * fails.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.os.IBinder;

public interface IVideoMixingOverlayCallback extends android.os.IInterface
{
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IVideoMixingOverlayCallback
    {
        /**
         * Each call's parcel starts with this token, which the proxy writes and the stub checks,
         * so both sides must use exactly the same string.
         */
        private static final String DESCRIPTOR = "com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering the stub under DESCRIPTOR is what lets queryLocalInterface find it in
            // asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayCallback interface,
         * generating a proxy if needed.
         */
        public static IVideoMixingOverlayCallback asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // When obj is a local Stub, queryLocalInterface returns it and calls go straight to it
            // without parceling; any other binder is wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IVideoMixingOverlayCallback))) {
                return ((IVideoMixingOverlayCallback)iin);
            }
            return new Proxy(obj);
        }

        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            String descriptor = DESCRIPTOR;
            switch (code)
            {
                // Answers the system's descriptor query without checking a token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_log:
                {
                    // enforceInterface rejects parcels whose token is not DESCRIPTOR, and the
                    // reads below must follow the exact order and types Proxy.log writes: eight
                    // strings, with one int in the seventh slot.
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    _arg3 = data.readString();
                    String _arg4;
                    _arg4 = data.readString();
                    String _arg5;
                    _arg5 = data.readString();
                    int _arg6;
                    _arg6 = data.readInt();
                    String _arg7;
                    _arg7 = data.readString();
                    String _arg8;
                    _arg8 = data.readString();
                    // Nothing is written to reply, because log is sent one-way and the caller
                    // passes no reply parcel.
                    this.log(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    return true;
                }
                case TRANSACTION_getVideoScalingMode:
                {
                    data.enforceInterface(descriptor);
                    int _result = this.getVideoScalingMode();
                    // writeNoException must come before the result, since the proxy reads the
                    // exception marker first and the int after it.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Unknown codes go to Binder's own handling, which deals with system codes and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of a remote binder: each call packs its arguments into a Parcel and sends it
         * with the matching transaction code.
         */
        private static class Proxy implements IVideoMixingOverlayCallback
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void log(String log_category, String series_category, String log_level, String icaFilePath, String server_url, String product_version, int platform, String client_installer, String clientDetails) throws android.os.RemoteException
            {
                // Parcels come from a pool, so the finally block recycles them even when writing
                // or transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(log_category);
                    _data.writeString(series_category);
                    _data.writeString(log_level);
                    _data.writeString(icaFilePath);
                    _data.writeString(server_url);
                    _data.writeString(product_version);
                    _data.writeInt(platform);
                    _data.writeString(client_installer);
                    _data.writeString(clientDetails);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // remote side to run log.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_log, _data, null, android.os.IBinder.FLAG_ONEWAY);

                    // If the transaction failed, fall back to the default implementation when one is set.
                    if (!_status && com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayCallback.Stub.getDefaultImpl() != null) {
                        com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayCallback.Stub.getDefaultImpl().log(log_category, series_category, log_level, icaFilePath, server_url, product_version, platform, client_installer, clientDetails);
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public int getVideoScalingMode() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this call wait until the remote side has filled _reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getVideoScalingMode, _data, _reply, 0);

                    // If the transaction failed, fall back to the default implementation when one is set.
                    if (!_status && com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayCallback.Stub.getDefaultImpl() != null) {
                        return com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayCallback.Stub.getDefaultImpl().getVideoScalingMode();
                    }
                    // readException rethrows any exception the remote Stub wrote, before the
                    // result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            /**
             * Shared by all proxies, and used only when transact returns false.
             */
            public static IVideoMixingOverlayCallback sDefaultImpl;
        }
        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION, and both processes must use the same
         * numbering, so reordering them changes which method each code reaches.
         */
        static final int TRANSACTION_log = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getVideoScalingMode = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public static boolean setDefaultImpl(IVideoMixingOverlayCallback impl) {
            // The default implementation may only be set once.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null impl stores nothing and returns false, so a later call can still set a
            // default.
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static IVideoMixingOverlayCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
    public void log(String log_category, String series_category, String log_level, String icaFilePath, String server_url, String product_version, int platform, String client_installer, String clientDetails) throws android.os.RemoteException;
    public int getVideoScalingMode() throws android.os.RemoteException;

    /**
     * No-op implementation: log does nothing, getVideoScalingMode returns 0 and asBinder returns
     * null, so it has no binder to send across processes.
     */
    static class Default implements IVideoMixingOverlayCallback
    {
        @Override public void log(String log_category, String series_category, String log_level, String icaFilePath, String server_url, String product_version, int platform, String client_installer, String clientDetails) throws android.os.RemoteException
        {
        }
        @Override public int getVideoScalingMode() throws android.os.RemoteException
        {
            return 0;
        }
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
