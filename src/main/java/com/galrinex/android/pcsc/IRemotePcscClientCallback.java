/*
 * Defines the binder callback contract through which another process reports reader attach and
 * detach events to a PCSC client and asks for the client's version. Default gives no-op answers.
 * Stub receives incoming transactions, checks the interface token, unpacks arguments in the order
 * the Proxy packed them and calls the local implementation. Proxy does the reverse for a remote
 * binder, so Stub and Proxy must agree on each transaction code and on each call's argument order.
 * A process-wide fallback set through setDefaultImpl is used by a Proxy only when the remote side
 * reports a transaction as unhandled.
 */
package com.galrinex.android.pcsc;

public interface IRemotePcscClientCallback
             extends android.os.IInterface  {

  int clientVersion()
      throws android.os.RemoteException;

  /**
   * The reader travels as two strings: the Proxy writes readerName before atrString and the Stub
   * reads them in that same order.
   */
  void readerAttached(String readerName,
                      String atrString)
       throws android.os.RemoteException;

  /**
   * Either argument may arrive as null, because each is preceded in the parcel by a presence flag
   * rather than always being written.
   */
  void readerAttachedV2(
    com.galrinex.android.pcsc.type.InterfaceDescription idef,
    com.galrinex.android.pcsc.type.VendorDescription vendor)
       throws android.os.RemoteException;

  void readerDetached(String readerName,
                      String atrString)
       throws android.os.RemoteException;

  void readerDetachedV2(
    com.galrinex.android.pcsc.type.InterfaceDescription idef)
       throws android.os.RemoteException;

  /**
   * Default implementation for IRemotePcscClientCallback.
   */
  public static class Default
          implements IRemotePcscClientCallback {

    @Override
    public int clientVersion()
           throws android.os.RemoteException {

      // Zero is also what a Proxy returns from clientVersion when its remote call goes unhandled
      // and a Default has been set as the default implementation.
      return 0;
    }

    @Override
    public void readerAttached(final String readerName,
                               final String atrString)
                throws android.os.RemoteException {
    }

    @Override
    public void readerDetached(final String readerName,
                               final String atrString)
                throws android.os.RemoteException {
    }

    @Override
    public void readerDetachedV2(
      final com.galrinex.android.pcsc.type.InterfaceDescription idef)
                throws android.os.RemoteException {
    }

    @Override
    public void readerAttachedV2(
      final com.galrinex.android.pcsc.type.InterfaceDescription idef,
      final com.galrinex.android.pcsc.type.VendorDescription vendor)
                throws android.os.RemoteException {
    }

    @Override
    public android.os.IBinder asBinder() {
      // No binder backs this object, so when it is passed as a callback through
      // IRemotePcscService's Proxy a null binder is sent in its place.
      return null;
    }

  }

  /**
   * Local-side IPC implementation stub class.
   */
  abstract public static class Stub
          extends android.os.Binder
          implements IRemotePcscClientCallback {

    /**
     * Written at the start of every request and checked by the Stub; it is also the key under
     * which attachInterface registers the local object, so both sides must use the identical
     * string.
     */
    private static final String DESCRIPTOR =
                          "com.galrinex.android.pcsc.IRemotePcscClientCallback";

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION, for example clientVersion is + 0 and
     * readerAttachedV2 is + 4; Stub.onTransact and the Proxy methods share these constants, so
     * changing one mapping without the other routes a call to the wrong method.
     */
    static final int TRANSACTION_clientVersion   = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_readerAttached   = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_readerDetached   = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_readerDetachedV2 = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_readerAttachedV2 = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      // Registers this object under DESCRIPTOR so queryLocalInterface on it returns the object
      // itself, which lets asInterface skip the Proxy within the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.galrinex.android.pcsc.IRemotePcscClientCallback
     * interface, generating a proxy if needed.
     */
    public static IRemotePcscClientCallback asInterface(
                             final android.os.IBinder obj) {

      // A null binder yields a null callback; IRemotePcscService's Stub relies on this when a
      // caller sends no callback.
      if (obj==null) {
        return null;
      }

      // Non-null only when obj is a local object attached with this DESCRIPTOR; calls on it then
      // run directly with no parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

      if (((iin!=null) && (iin instanceof IRemotePcscClientCallback))) {
        return ((IRemotePcscClientCallback) iin);
      }

      // Any other binder is wrapped in a new Proxy on every call.
      return new IRemotePcscClientCallback.Stub.Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    /** Dispatches an incoming binder transaction to the matching method. */
    @Override
    public boolean onTransact(final int                 code,
                              final android.os.Parcel   data,
                              final android.os.Parcel   reply,
                              final int                 flags)
                throws android.os.RemoteException {

      final String descriptor = DESCRIPTOR;

      switch (code) {

        case INTERFACE_TRANSACTION: {
          // Answers interface-descriptor queries by writing DESCRIPTOR into the reply.
          reply.writeString(descriptor);
          return true;
        }

        case TRANSACTION_clientVersion: {
          // Throws if the request's leading token is not DESCRIPTOR, so a parcel built for another
          // interface is rejected before any argument is read.
          data.enforceInterface(descriptor);
          int _result = this.clientVersion();
          // The no-exception marker must come before the result, because Proxy.readException
          // consumes it before readInt.
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }

        case TRANSACTION_readerAttached: {
          data.enforceInterface(descriptor);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          this.readerAttached(_arg0,_arg1);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_readerDetached: {
          data.enforceInterface(descriptor);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          this.readerDetached(_arg0,_arg1);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_readerDetachedV2: {
          data.enforceInterface(descriptor);
          com.galrinex.android.pcsc.type.InterfaceDescription _arg0;
          // A non-zero flag means a parceled InterfaceDescription follows; zero, which the Proxy
          // writes for a null idef, leaves the argument null and reads nothing more.
          if ((0!=data.readInt())) {
            _arg0 = com.galrinex.android.pcsc.type.InterfaceDescription.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.readerDetachedV2(_arg0);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_readerAttachedV2: {
          data.enforceInterface(descriptor);
          com.galrinex.android.pcsc.type.InterfaceDescription _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galrinex.android.pcsc.type.InterfaceDescription.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          // This flag is read only after idef has been fully consumed, matching the Proxy's write
          // order; for example, a null idef with a vendor present arrives as 0, then 1, then the
          // vendor's fields.
          com.galrinex.android.pcsc.type.VendorDescription _arg1;
          if ((0!=data.readInt())) {
            _arg1 = com.galrinex.android.pcsc.type.VendorDescription.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          this.readerAttachedV2(_arg0,_arg1);
          reply.writeNoException();
          return true;
        }

        default: {
          // Codes not listed go to Binder.onTransact, which returns false for codes it does not
          // handle; a Proxy seeing false may then fall back to its default implementation.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy
            implements IRemotePcscClientCallback {

      /**
       * Process-wide fallback shared by all proxies of this interface; it can be set only once,
       * through Stub.setDefaultImpl.
       */
      public static IRemotePcscClientCallback sDefaultImpl;

      private android.os.IBinder mRemote;

      /** Creates a new Proxy for IRemotePcscClientCallback. */
      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      @Override
      public int clientVersion()
              throws android.os.RemoteException {

        // Parcels come from a pool and are returned in the finally block, so nothing may use them
        // after the try ends.
        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        int _result;

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes the call synchronous, blocking until the remote onTransact has filled
          // the reply.
          boolean _status = mRemote.transact(Stub.TRANSACTION_clientVersion,
                                             _data, _reply, 0);
          // False means the remote side did not handle this code; if a default implementation is
          // set, its answer replaces the remote one.
          if (!_status && (getDefaultImpl()!=null)) {
            return getDefaultImpl().clientVersion();
          }
          // Rethrows an exception that the remote side wrote into the reply; otherwise the result
          // follows the marker.
          _reply.readException();
          // Read into _result before the finally block recycles the reply.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }

        return _result;
      }

      @Override
      public void readerAttached(final String readerName,
                                 final String atrString)
                  throws android.os.RemoteException {

        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The Stub reads readerName first, then atrString, so this write order must stay the
          // same.
          _data.writeString(readerName);
          _data.writeString(atrString);
          boolean _status = mRemote.transact(Stub.TRANSACTION_readerAttached,
                                             _data, _reply, 0);
          if (!_status && (getDefaultImpl()!=null)) {
            getDefaultImpl().readerAttached(readerName, atrString);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void readerDetached(final String readerName,
                                 final String atrString)
                  throws android.os.RemoteException {

        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(readerName);
          _data.writeString(atrString);
          boolean _status = mRemote.transact(Stub.TRANSACTION_readerDetached,
                                             _data, _reply, 0);
          if (!_status && (getDefaultImpl()!=null)) {
            getDefaultImpl().readerDetached(readerName, atrString);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void readerDetachedV2(
            final com.galrinex.android.pcsc.type.InterfaceDescription idef)
                  throws android.os.RemoteException {

        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Presence flag: 1 followed by the object's own fields, or 0 alone for null; the Stub
          // reads the flag first to decide which case applies.
          if (idef!=null) {
            _data.writeInt(1);
            idef.writeToParcel(_data,0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_readerDetachedV2,
                                             _data, _reply, 0);
          if (!_status && (getDefaultImpl()!=null)) {
            getDefaultImpl().readerDetachedV2(idef);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void readerAttachedV2(
            final com.galrinex.android.pcsc.type.InterfaceDescription idef,
            final com.galrinex.android.pcsc.type.VendorDescription    vendor)
                  throws android.os.RemoteException {

        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (idef!=null) {
            _data.writeInt(1);
            idef.writeToParcel(_data,0);
          }
          else {
            _data.writeInt(0);
          }
          // The vendor block is written after idef's, matching the order in which the Stub reads
          // the two values.
          if (vendor!=null) {
            _data.writeInt(1);
            vendor.writeToParcel(_data,0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_readerAttachedV2,
                                             _data, _reply, 0);
          if (!_status && (getDefaultImpl()!=null)) {
            getDefaultImpl().readerAttachedV2(idef,vendor);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

    }

    public static IRemotePcscClientCallback
                  getDefaultImpl() {

      // Null until setDefaultImpl succeeds.
      return Stub.Proxy.sDefaultImpl;
    }

    /**
     * Sets the default implementation of
     * com.galrinex.android.pcsc.IRemotePcscClientCallback.
     */
    public static boolean setDefaultImpl(final IRemotePcscClientCallback impl) {

      // Only the first non-null implementation is kept: that call returns true, any later call
      // returns false and leaves the stored value unchanged, and null is always rejected.
      if (   (Stub.Proxy.sDefaultImpl==null)
          && (impl!=null) ) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }

      return false;
    }

  }

}
