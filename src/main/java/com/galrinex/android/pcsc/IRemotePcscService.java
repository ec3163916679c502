/*
 * Defines the binder interface of the PCSC service, through which clients query its version and
 * list of interface descriptions, register or unregister an IRemotePcscClientCallback, and ask for
 * the state of readers. Stub unpacks each request, turns a passed binder back into a callback
 * through IRemotePcscClientCallback.Stub.asInterface, and calls the implementation. Proxy packs
 * the same calls for a remote service. Callbacks travel as binders, which lets the service later
 * call into the client's process. A process-wide default implementation replaces a remote answer
 * only when a transaction is not handled.
 */
package com.galrinex.android.pcsc;

import com.galrinex.android.pcsc.type.InterfaceDescription;

import java.util.List;

public interface IRemotePcscService
             extends android.os.IInterface  {

  /**
   * Default returns null here, and a null list survives the round trip: writeTypedList marks it
   * and createTypedArrayList gives back null.
   */
  List<InterfaceDescription> interfaces()
       throws android.os.RemoteException;

  void registerServiceCallback(IRemotePcscClientCallback callback)
       throws android.os.RemoteException;

  void requestStateOfReaders(IRemotePcscClientCallback callback)
       throws android.os.RemoteException;

  int serviceVersion()
      throws android.os.RemoteException;

  void unregisterServiceCallback(IRemotePcscClientCallback callback)
       throws android.os.RemoteException;

  /**
   * Default implementation for IRemotePcscService.
   */
  public static class Default
          implements IRemotePcscService {

    @Override
    public int serviceVersion()
           throws android.os.RemoteException {
      return 0;
    }

    @Override
    public void requestStateOfReaders(final IRemotePcscClientCallback callback)
                throws android.os.RemoteException {
    }

    @Override
    public void registerServiceCallback(final IRemotePcscClientCallback callback)
                throws android.os.RemoteException {
    }

    @Override
    public void unregisterServiceCallback(final IRemotePcscClientCallback callback)
                throws android.os.RemoteException {
    }

    @Override
    public List<InterfaceDescription> interfaces()
                throws android.os.RemoteException {
      // Returns null rather than an empty list, so a Proxy falling back to this Default hands null
      // to its caller.
      return null;
    }

    @Override
    public android.os.IBinder asBinder() {
      // No binder backs this default, so it cannot be sent across processes.
      return null;
    }

  }

  /**
   * Local-side IPC implementation stub class.
   */
  abstract public static class Stub
          extends android.os.Binder
          implements IRemotePcscService {

    /**
     * Checked on every request and used as the key for attachInterface; it must be identical on
     * both sides.
     */
    private static final String DESCRIPTOR =
                                    "com.galrinex.android.pcsc.IRemotePcscService";

    /**
     * This order differs from the callback interfaces'; for example, interfaces is
     * FIRST_CALL_TRANSACTION + 4. The Stub and Proxy here share these constants, so both must
     * change together.
     */
    static final int TRANSACTION_serviceVersion             = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_requestStateOfReaders      = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_registerServiceCallback    = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_unregisterServiceCallback  = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_interfaces                 = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      // Registers this object under DESCRIPTOR so asInterface finds it locally.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an
     * com.galrinex.android.pcsc.IRemotePcscService interface,
     * generating a proxy if needed.
     */
    public static IRemotePcscService asInterface(
                                       final android.os.IBinder obj) {

      if (obj==null) {
        return null;
      }

      // Returns the local Stub when obj lives in this process, so calls skip parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

      if (   (iin!=null)
          && (iin instanceof IRemotePcscService) ) {

        return ((IRemotePcscService) iin);
      }

      return new IRemotePcscService.Stub.Proxy(obj);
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
          reply.writeString(descriptor);
          return true;
        }

        case TRANSACTION_serviceVersion: {
          // Throws if the token is not DESCRIPTOR, before any argument is read.
          data.enforceInterface(descriptor);
          int _result = this.serviceVersion();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }

        case TRANSACTION_requestStateOfReaders: {
          data.enforceInterface(descriptor);
          IRemotePcscClientCallback _arg0;
          // Rebuilds the callback from the received binder: a null binder gives null, and a binder
          // from another process gives a new Proxy object on every call.
          _arg0 = IRemotePcscClientCallback.Stub.asInterface(
                                data.readStrongBinder());
          this.requestStateOfReaders(_arg0);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_registerServiceCallback: {
          data.enforceInterface(descriptor);
          IRemotePcscClientCallback _arg0;
          _arg0 = IRemotePcscClientCallback.Stub.asInterface(
                                data.readStrongBinder());
          this.registerServiceCallback(_arg0);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_unregisterServiceCallback: {
          data.enforceInterface(descriptor);
          IRemotePcscClientCallback _arg0;
          // When remote, this is a new Proxy object, not the one passed to
          // registerServiceCallback; its asBinder() returns the binder received here.
          _arg0 = IRemotePcscClientCallback.Stub.asInterface(
                                data.readStrongBinder());
          this.unregisterServiceCallback(_arg0);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_interfaces: {
          data.enforceInterface(descriptor);
          List<InterfaceDescription>  _result = this.interfaces();
          reply.writeNoException();
          // Writes an element count followed by each element, or a null marker when _result is
          // null.
          reply.writeTypedList(_result);
          return true;
        }

        default: {
          // Unknown codes go to Binder.onTransact; a false return lets the caller's Proxy use its
          // default implementation.
          return super.onTransact(code, data, reply, flags);
        }

      }

    }

    private static class Proxy
            implements IRemotePcscService {

      /**
       * Process-wide fallback shared by every Proxy of this interface; it is set only through
       * Stub.setDefaultImpl.
       */
      public static IRemotePcscService sDefaultImpl;

      private android.os.IBinder mRemote;

      /** Creates a new Proxy around the remote interface. */
      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      @Override
      public int serviceVersion()
                  throws android.os.RemoteException {

        // Pooled parcels, recycled in the finally block, so the result must be read inside the
        // try.
        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        int _result;

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_serviceVersion,
                                             _data, _reply, 0);
          // False means the remote service did not handle the code; a set default implementation
          // then answers instead.
          if ( (!_status) && (getDefaultImpl()!=null) ) {
            return getDefaultImpl().serviceVersion();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }

        return _result;
      }

      @Override
      public void requestStateOfReaders(
             final IRemotePcscClientCallback callback)
                  throws android.os.RemoteException {

        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sends the callback's binder, or a null binder when callback is null; a Default
          // callback also sends null, because its asBinder returns null.
          _data.writeStrongBinder(((callback!=null)?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_requestStateOfReaders,
                                             _data, _reply, 0);
          if ( (!_status) && (getDefaultImpl()!=null) ) {
            getDefaultImpl().requestStateOfReaders(callback);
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
      public void registerServiceCallback(
             final IRemotePcscClientCallback callback)
                  throws android.os.RemoteException {

        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(((callback!=null)?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerServiceCallback,
                                             _data, _reply, 0);
          if ( (!_status) && (getDefaultImpl()!=null) ) {
            getDefaultImpl().registerServiceCallback(callback);
            return;
          }
          // Rethrows an exception that the service wrote while registering the callback.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void unregisterServiceCallback(
             final IRemotePcscClientCallback callback)
                  throws android.os.RemoteException {

        final android.os.Parcel _data  = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();

        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(((callback!=null)?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterServiceCallback,
                                             _data, _reply, 0);
          if ( (!_status) && (getDefaultImpl()!=null) ) {
            getDefaultImpl().unregisterServiceCallback(callback);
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
      public List<InterfaceDescription> interfaces()
                  throws android.os.RemoteException {

         final android.os.Parcel _data  = android.os.Parcel.obtain();
         final android.os.Parcel _reply = android.os.Parcel.obtain();

         List<InterfaceDescription> _result;

         try {
           _data.writeInterfaceToken(DESCRIPTOR);
           boolean _status = mRemote.transact(Stub.TRANSACTION_interfaces, _data, _reply, 0);
           if ( (!_status) && (getDefaultImpl()!=null) ) {
             return getDefaultImpl().interfaces();
           }
           _reply.readException();
           // Rebuilds each element through InterfaceDescription.CREATOR in the order the Stub
           // wrote them; a null list written by the Stub comes back as null.
           _result = _reply.createTypedArrayList(InterfaceDescription.CREATOR);
         }
         finally {
           _reply.recycle();
           _data.recycle();
         }

         return _result;
      }

    }

    public static IRemotePcscService getDefaultImpl() {
      // Null until setDefaultImpl accepts an implementation.
      return Stub.Proxy.sDefaultImpl;
    }

    /**
     * Sets the default implementation of
     * com.galrinex.android.pcsc.IRemotePcscService to the implementation.
     */
    public static boolean setDefaultImpl(final IRemotePcscService impl) {

      // Keeps only the first non-null impl and returns true; later calls and null arguments return
      // false with no change.
      if (   (Stub.Proxy.sDefaultImpl==null)
          && (impl!=null) ) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }

      return false;
    }

  }

}
