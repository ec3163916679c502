/*
 * Defines a second client callback over binder that carries a reader name with an integer state,
 * plus a version query. Default gives no-op answers, and Stub unpacks incoming transactions and
 * calls the local implementation. Proxy packs calls for a remote binder and uses the process-wide
 * default implementation only when a transaction is not handled. For each call, the Stub's read
 * order must mirror the Proxy's write order.
 */
package com.galrinex.android.pcsc;

public interface IRemotePcscClientDirectPcscCallback
             extends android.os.IInterface  {

  int clientVersion() throws android.os.RemoteException;

  void readerStateChange(String readerName,
                         int state)
       throws android.os.RemoteException;

  /**
   * Default implementation for IRemotePcscClientDirectPcscCallback.
   */
  public static class Default
          implements IRemotePcscClientDirectPcscCallback  {

    @Override
    public void readerStateChange(final String readerName,
                                  final int state)
                throws android.os.RemoteException {
    }

    @Override
    public int clientVersion() throws android.os.RemoteException {
      return 0;
    }

    @Override
    public android.os.IBinder asBinder() {
      return null;
    }

  }

  /**
   * Local-side IPC implementation stub class.
   */
  abstract public static class Stub
          extends android.os.Binder
          implements IRemotePcscClientDirectPcscCallback {

    private static final String DESCRIPTOR =
              "com.galrinex.android.pcsc.IRemotePcscClientDirectPcscCallback";

    /**
     * The numbering differs from IRemotePcscClientCallback's: here readerStateChange is
     * FIRST_CALL_TRANSACTION + 0 and clientVersion is + 1. The Stub and Proxy of this interface
     * must both keep to this numbering.
     */
    static final int TRANSACTION_readerStateChange = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_clientVersion     = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      // Lets queryLocalInterface return this object, so asInterface avoids a Proxy within the same
      // process.
      this.attachInterface(this,DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an
     * com.galrinex.android.pcsc.IRemotePcscClientDirectPcscCallback
     * interface, generating a proxy if needed.
     */
    public static IRemotePcscClientDirectPcscCallback asInterface(
                                            final android.os.IBinder obj) {

      if (obj==null) {
        return null;
      }

      // Non-null only for a local object attached under DESCRIPTOR, which is then used directly;
      // any other binder gets a new Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

      if (   (iin!=null)
          && (iin instanceof IRemotePcscClientDirectPcscCallback) ) {

        return ((IRemotePcscClientDirectPcscCallback) iin);
      }

      return new IRemotePcscClientDirectPcscCallback.Stub.Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder()  {
      return this;
    }

    /** Dispatches an incoming binder transaction to the matching method. */
    @Override
    public boolean onTransact(int                 code,
                              android.os.Parcel   data,
                              android.os.Parcel   reply,
                              int                 flags)
                throws android.os.RemoteException {

      final String descriptor = DESCRIPTOR;

      switch (code) {

        case INTERFACE_TRANSACTION:
          // Writes DESCRIPTOR for interface-descriptor queries.
          reply.writeString(descriptor);
          return true;

        case TRANSACTION_readerStateChange: {
          // Rejects a request whose leading token is not DESCRIPTOR before any argument is read.
          data.enforceInterface(descriptor);
          String _arg0;
          _arg0 = data.readString();
          int _arg1;
          // The state is passed on as the raw int the caller wrote, with no range check here.
          _arg1 = data.readInt();
          this.readerStateChange(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_clientVersion: {
          data.enforceInterface(descriptor);
          int _result = this.clientVersion();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }

        // Codes not listed leave the switch and reach Binder.onTransact below, with the same
        // effect as returning from this branch.
        default: {
        }
      }

      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
            implements IRemotePcscClientDirectPcscCallback {

      /**
       * Fallback shared by all proxies of this interface; it is set once through
       * Stub.setDefaultImpl.
       */
      public static IRemotePcscClientDirectPcscCallback sDefaultImpl;

      private android.os.IBinder  mRemote;

      /** Creates a new Proxy for the given remote interface. */
      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void readerStateChange(final String readerName,
                                    final int stateChange)
                  throws android.os.RemoteException {

        // Pooled parcels, returned in the finally block whatever the outcome of the call.
        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(readerName);
          _data.writeInt(stateChange);
          // Flags 0 waits for the reply; a false result means the remote side did not handle the
          // code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_readerStateChange,
                                             _data, _reply, 0);
          if (!_status && (getDefaultImpl()!=null)) {
            getDefaultImpl().readerStateChange(readerName, stateChange);
            return;
          }
          // Rethrows an exception that the remote side wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public int clientVersion() throws android.os.RemoteException {

        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        int _result;

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_clientVersion,
                                             _data, _reply, 0);
          if (!_status && (getDefaultImpl()!=null)) {
            return getDefaultImpl().clientVersion();
          }
          _reply.readException();
          // Must be read before the finally block recycles the reply.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }

        return _result;
      }

    }

    public static IRemotePcscClientDirectPcscCallback
                  getDefaultImpl() {

      return Stub.Proxy.sDefaultImpl;
    }

    /**
     * Sets the default implementation of
     * com.galrinex.android.pcsc.IRemotePcscClientDirectPcscCallback.
     */
    public static boolean setDefaultImpl(
                            final IRemotePcscClientDirectPcscCallback impl) {

      // Accepts only the first non-null impl and returns true; any later call returns false
      // without changing the stored value.
      if (   (Stub.Proxy.sDefaultImpl==null)
          && (impl!=null) ) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }

      return false;
    }

  }

};
