/*
 * Defines a Binder callback that reports Bluetooth reader status (connected, connection progress,
 * disconnected, failed to connect, each with or without a reader name) and returns a client
 * version number across processes. On the calling side, Stub.Proxy writes the interface token and
 * the arguments into a Parcel and sends them with a transaction code. On the receiving side,
 * Stub.onTransact checks the token, reads the arguments in the same order and calls the
 * implementing method. Both sides must share the DESCRIPTOR string and the TRANSACTION_ codes. A
 * process-wide default implementation can take a call when the remote end does not handle it.
 */
package com.galrinex.android.pcsc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * ClientAPI Reader Bluetooth Status callback
 * <p/>
 * Binder interface for reporting Bluetooth reader connection status.
 */
public interface IRemotePcscClientBtStatusCallback extends IInterface {

	void bluetoothReaderConnected(String readerName) throws RemoteException;

	void bluetoothReaderConnectionProgress(int percentage) throws RemoteException;

	void bluetoothReaderConnectionProgressTo(String readerName, int percentage) throws RemoteException;

	void bluetoothReaderDisconnected(String readerName) throws RemoteException;

	void bluetoothReaderFailedToConnect(int errorDescriptionNotSureHowToHandleRemoteExceptionYet) throws RemoteException;

	void bluetoothReaderFailedToConnectTo(String readerName, int errorDescriptionNotSureHowToHandleRemoteExceptionYet) throws RemoteException;

	int clientVersion() throws RemoteException;

	abstract class Stub extends Binder implements IRemotePcscClientBtStatusCallback {

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and do not follow declaration order
		 * (ProgressTo is +5, FailedToConnect is +2). Sender and receiver must use the same number
		 * for each method, so changing a value changes the protocol on the wire.
		 */
		static final int TRANSACTION_bluetoothReaderConnected = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_bluetoothReaderConnectionProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_bluetoothReaderConnectionProgressTo = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_bluetoothReaderDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_bluetoothReaderFailedToConnect = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_bluetoothReaderFailedToConnectTo = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_clientVersion = (IBinder.FIRST_CALL_TRANSACTION + 4);
		/**
		 * Every proxy call writes this as its interface token, and onTransact checks it with
		 * enforceInterface. It is also the key that queryLocalInterface looks up.
		 */
		private static final String DESCRIPTOR = "com.galrinex.android.pcsc.IRemotePcscClientBtStatusCallback";



		public Stub() {
			// Registers this object under DESCRIPTOR, so asInterface's queryLocalInterface finds
			// it when caller and implementation share a process.
			attachInterface(this, DESCRIPTOR);
		}



		/**
		 * Cast an IBinder object into an IRemotePcscClientBtStatusCallback interface, generating a proxy if needed.
		 */
		public static IRemotePcscClientBtStatusCallback asInterface(IBinder obj) {

			// A null binder gives null, not a proxy.
			if (obj == null) {
				return null;
			}
			// A Stub in this process is returned as is and its calls skip parceling. Any other
			// binder is wrapped in a Proxy that sends every call through transact.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRemotePcscClientBtStatusCallback) {
				return (IRemotePcscClientBtStatusCallback) iin;
			}
			return new IRemotePcscClientBtStatusCallback.Stub.Proxy(obj);
		}



		/**
		 * Gives the implementation stored by setDefaultImpl, or null if none was set.
		 */
		public static IRemotePcscClientBtStatusCallback getDefaultImpl() {

			return Proxy.sDefaultImpl;
		}



		public static boolean setDefaultImpl(IRemotePcscClientBtStatusCallback impl) {

			// Only one user of this interface can use this function
			// at a time. This is a heuristic to detect if two different
			// users in the same process use this function.
			if (Proxy.sDefaultImpl == null && impl != null) {
				// Only the first non-null implementation is kept. Later calls and null arguments
				// return false and leave it in place, and nothing here clears it.
				Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}



		/**
		 * Dispatches incoming transactions to the implemented callback methods
		 */
		@Override
		public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags)
				throws RemoteException {

			switch (transactionCode) {
				// Answers the descriptor query without enforcing an interface token.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_bluetoothReaderConnected: {

					// Rejects the parcel unless its interface token equals DESCRIPTOR, before any
					// argument is read.
					data.enforceInterface(DESCRIPTOR);

					String reader = data.readString();

					this.bluetoothReaderConnected(reader);
					// Writes the no-exception header that the proxy consumes with readException.
					reply.writeNoException();
					return true;
				}


				case TRANSACTION_bluetoothReaderConnectionProgress: {

					data.enforceInterface(DESCRIPTOR);

					int percent = data.readInt();

					this.bluetoothReaderConnectionProgress(percent);
					reply.writeNoException();
					return true;
				}


				case TRANSACTION_bluetoothReaderDisconnected: {

					data.enforceInterface(DESCRIPTOR);

					String reader = data.readString();

					this.bluetoothReaderDisconnected(reader);
					reply.writeNoException();
					return true;
				}


				case TRANSACTION_bluetoothReaderFailedToConnect: {

					data.enforceInterface(DESCRIPTOR);

					int errorDescription = data.readInt();

					this.bluetoothReaderFailedToConnect(errorDescription);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_bluetoothReaderConnectionProgressTo: {

					data.enforceInterface(DESCRIPTOR);

					// Reads follow the proxy's write order, reader string first and then the int
					// percent. Swapping them would misread both values.
					String reader = data.readString();
					int percent = data.readInt();

					this.bluetoothReaderConnectionProgressTo(reader, percent);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_bluetoothReaderFailedToConnectTo: {

					data.enforceInterface(DESCRIPTOR);

					// Same order as the proxy writes: reader name, then error int.
					String reader = data.readString();

					int errorDescription = data.readInt();

					this.bluetoothReaderFailedToConnectTo(reader, errorDescription);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_clientVersion: {

					data.enforceInterface(DESCRIPTOR);

					// The reply carries the no-exception header first and then the result int,
					// matching Proxy.clientVersion's readException followed by readInt.
					int _result = this.clientVersion();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}

				default: {
					// Codes not listed here go to Binder's own handling.
					return super.onTransact(transactionCode, data, reply, flags);
				}
			}
		}



		@Override
		public IBinder asBinder() {
			return this;
		}



		/**
		 * Proxy class which implements this interface api
		 */
		private static class Proxy implements IRemotePcscClientBtStatusCallback {

			/**
			 * One static value shared by every Proxy in the process, set through
			 * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
			 */
			public static IRemotePcscClientBtStatusCallback sDefaultImpl;
			/**
			 * Binder of the remote callback object; each method call is sent through it.
			 */
			private IBinder mRemote;



			Proxy(IBinder remote) {
				mRemote = remote;
			}



			@Override
			public IBinder asBinder() {
				// Returns the remote binder, not this proxy, so the callback can be passed on or
				// compared by its binder.
				return mRemote;
			}



			public void bluetoothReaderConnected(String reader) throws RemoteException {

				// Both parcels come from the Parcel pool and are recycled in finally, even when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					_data.writeString(reader);

					// Flags 0 make a two-way call that waits for the reply. If transact returns
					// false and a default implementation is set, the call goes to that
					// implementation and the reply is not read.
					boolean _status = mRemote.transact(Stub.TRANSACTION_bluetoothReaderConnected, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().bluetoothReaderConnected(reader);
						return;
					}

					// Rethrows any exception the remote side wrote into the reply; a void method
					// reads nothing more.
					_reply.readException();

				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}



			public void bluetoothReaderConnectionProgress(int percent) throws RemoteException {

				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(percent);
					boolean _status = mRemote.transact(Stub.TRANSACTION_bluetoothReaderConnectionProgress, _data, _reply, 0);

					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().bluetoothReaderConnectionProgress(percent);
						return;
					}
					_reply.readException();

				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}



			public void bluetoothReaderConnectionProgressTo(String reader, int percent) throws RemoteException {

				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					// Write order must match the reads in onTransact: string first, then int.
					_data.writeString(reader);
					_data.writeInt(percent);

					boolean _status = mRemote.transact(Stub.TRANSACTION_bluetoothReaderConnectionProgressTo, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().bluetoothReaderConnectionProgressTo(reader, percent);
						return;
					}

					_reply.readException();

				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}



			public void bluetoothReaderDisconnected(String reader) throws RemoteException {

				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					_data.writeString(reader);

					boolean _status = mRemote.transact(Stub.TRANSACTION_bluetoothReaderDisconnected, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().bluetoothReaderDisconnected(reader);
						return;
					}

					_reply.readException();

				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}



			public void bluetoothReaderFailedToConnect(int errorDescriptionNotSureHowToHandleRemoteExceptionYet) throws RemoteException {

				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					_data.writeInt(errorDescriptionNotSureHowToHandleRemoteExceptionYet);

					boolean _status = mRemote.transact(Stub.TRANSACTION_bluetoothReaderFailedToConnect, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().bluetoothReaderFailedToConnect(errorDescriptionNotSureHowToHandleRemoteExceptionYet);
						return;
					}
					_reply.readException();

				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}



			public void bluetoothReaderFailedToConnectTo(String reader, int errorDescriptionNotSureHowToHandleRemoteExceptionYet) throws RemoteException {

				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(reader);
					_data.writeInt(errorDescriptionNotSureHowToHandleRemoteExceptionYet);

					boolean _status = mRemote.transact(Stub.TRANSACTION_bluetoothReaderFailedToConnectTo, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().bluetoothReaderFailedToConnectTo(reader, errorDescriptionNotSureHowToHandleRemoteExceptionYet);
						return;
					}
					_reply.readException();

				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}



			public int clientVersion() throws RemoteException {

				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					boolean _status = mRemote.transact(Stub.TRANSACTION_clientVersion, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						// The result comes from the local default implementation, without reading
						// the reply.
						return Stub.getDefaultImpl().clientVersion();
					}

					_reply.readException();
					// The version int follows the exception header in the reply.
					return _reply.readInt();

				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}



	/**
	 * Every callback here is empty, clientVersion gives 0, and asBinder gives null, so no binder
	 * exists to send this object to another process.
	 */
	class Default implements IRemotePcscClientBtStatusCallback {

		@Override
		public void bluetoothReaderConnected(String readerName) throws RemoteException {

		}

		@Override
		public void bluetoothReaderConnectionProgress(int percentage) throws RemoteException {

		}

		@Override
		public void bluetoothReaderConnectionProgressTo(String readerName, int percentage) throws RemoteException {

		}

		@Override
		public void bluetoothReaderDisconnected(String readerName) throws RemoteException {

		}

		@Override
		public void bluetoothReaderFailedToConnect(int errorDescription) throws RemoteException {

		}

		@Override
		public void bluetoothReaderFailedToConnectTo(String readerName, int errorDescription) throws RemoteException {

		}

		@Override
		public int clientVersion() throws RemoteException {

			return 0;
		}

		@Override
		public IBinder asBinder() {

			return null;
		}
	}
}
