/*
 * Defines a Binder IPC contract for a video overlay service, together with both ends of its
 * transport. Proxy turns each call into a numbered transaction and writes its arguments into a
 * Parcel. Stub.onTransact reads them back in the same order and calls the real implementation.
 * Stub.asInterface chooses between the local object and a new Proxy, so callers in the same
 * process skip marshalling. Every request starts with the interface token, which the receiver
 * checks, and every reply carries an exception slot before any result. A Proxy falls back to a
 * process-wide default implementation when the remote does not handle a code, and Default supplies
 * such a fallback with zero, false or null results.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method maps to a fixed transaction code that Proxy and Stub must agree on. If one side is
 * renumbered without the other, calls reach the wrong method or read the wrong argument layout.
 */
public interface IVideoMixingOverlayService extends IInterface {
   /**
    * Sent as code 2. The codes follow the Stub switch rather than declaration order, since
    * sendClientVersion uses code 1.
    */
   double getServiceVersion() throws RemoteException;

   void sendClientVersion(double clientVersion) throws RemoteException;

   int createOverlay(int type) throws RemoteException;

   void removeOverlay(int id) throws RemoteException;

   void registerCallback(int id, IVideoMixingOverlayCallback callback) throws RemoteException;

   /**
    * Unlike most calls, this one takes no overlay id. Its three values are written and read as
    * int, int, long.
    */
   void createBuffer(int sampleRate, int bufferSize, long deviceHandle) throws RemoteException;

   /**
    * The buffer may be null. The wire format carries a presence flag, so a null argument reaches
    * the implementation as null.
    */
   void sendBuffer(int id, ByteArray buffer, int bufferLength) throws RemoteException;

   void renderBuffer(int id) throws RemoteException;

   void setFormat(int id, PixelFormat format, int width, int height) throws RemoteException;

   /**
    * visibleRects travels as a typed array, so a null array and an empty array stay distinct
    * across the call.
    */
   void setLayout(int id, Rect layout, int zOrder, Rect[] visibleRects) throws RemoteException;

   void startRendering(int id) throws RemoteException;

   void stopRendering(int id) throws RemoteException;

   double getRenderingFPS(int id) throws RemoteException;

   int getDecoderState(int id) throws RemoteException;

   /**
    * Encoded on the wire as int 1 or 0, and decoded with any nonzero value meaning true.
    */
   boolean isHWDecodingSupported() throws RemoteException;

   public abstract static class Stub extends Binder implements IVideoMixingOverlayService {
      /**
       * Interface token written at the start of every request and checked by enforceInterface.
       * Proxy repeats the same literal, and the two must stay identical or every call fails that
       * check.
       */
      private static final String DESCRIPTOR = "com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService";

      public Stub() {
         // Attaching this object under DESCRIPTOR lets queryLocalInterface find it, which is how
         // asInterface detects an in-process caller.
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Returns null for a null binder. When the binder lives in this process it returns the local
       * Stub itself, and otherwise a fresh Proxy. Each call with a remote binder creates a new
       * Proxy rather than reusing one.
       */
      public static IVideoMixingOverlayService asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            // queryLocalInterface finds an object only if it was attached in this process under
            // the same descriptor, as the Stub constructor does.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin != null && iin instanceof IVideoMixingOverlayService ? (IVideoMixingOverlayService)iin : new IVideoMixingOverlayService.Stub.Proxy(obj);
         }
      }

      public static IVideoMixingOverlayService getDefaultImpl() {
         // Every Proxy method reads this when the remote side does not handle a transaction code.
         return Proxy.sDefaultImpl;
      }

      // The fallback implementation may only be installed once.
      public static boolean setDefaultImpl(IVideoMixingOverlayService impl) {
         // Once a value is set, any further call throws, even one passing null. Passing null while
         // unset leaves the field empty and returns false, so a real implementation can still be
         // installed later.
         if (Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         }
         if (impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         }
         return false;
      }

      public IBinder asBinder() {
         // A Stub is its own binder, so handing it to the framework exposes this implementation
         // directly.
         return this;
      }

      /**
       * Dispatches on the transaction code and reads arguments in exactly the order the matching
       * Proxy method wrote them. Returning true marks the code as handled. Unknown codes go to
       * Binder.onTransact, whose result tells the Proxy whether to try its fallback.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Shared by the two double-returning cases, 2 and 13.
         double _result;
         switch(code) {
         case 1:
            // Throws SecurityException if the request's token differs from DESCRIPTOR, so no
            // arguments are read from a parcel meant for another interface.
            data.enforceInterface(DESCRIPTOR);
            this.sendClientVersion(data.readDouble());
            reply.writeNoException();
            return true;
         case 2:
            data.enforceInterface(DESCRIPTOR);
            _result = this.getServiceVersion();
            // writeNoException must come before any result, because Proxy calls readException
            // first and only then reads the value.
            reply.writeNoException();
            reply.writeDouble(_result);
            return true;
         case 3:
            data.enforceInterface(DESCRIPTOR);
            int overlayType = data.readInt();
            int overlayId = this.createOverlay(overlayType);
            reply.writeNoException();
            reply.writeInt(overlayId);
            return true;
         case 4:
            data.enforceInterface(DESCRIPTOR);
            int removedId = data.readInt();
            this.removeOverlay(removedId);
            reply.writeNoException();
            return true;
         case 5:
            data.enforceInterface(DESCRIPTOR);
            int callbackId = data.readInt();
            // The callback arrives as a raw binder and is wrapped back into the callback interface
            // before being handed to the implementation.
            IVideoMixingOverlayCallback callback = com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayCallback.Stub.asInterface(data.readStrongBinder());
            this.registerCallback(callbackId, callback);
            reply.writeNoException();
            return true;
         case 6:
            data.enforceInterface(DESCRIPTOR);
            int sampleRate = data.readInt();
            int bufferSize = data.readInt();
            long deviceHandle = data.readLong();
            this.createBuffer(sampleRate, bufferSize, deviceHandle);
            reply.writeNoException();
            return true;
         case 7:
            data.enforceInterface(DESCRIPTOR);
            int sendId = data.readInt();
            ByteArray buffer;
            // A leading int acts as a presence flag. Zero means the sender passed null; anything
            // else means a ByteArray follows in the parcel.
            if (data.readInt() != 0) {
               buffer = ByteArray.CREATOR.createFromParcel(data);
            } else {
               buffer = null;
            }

            int bufferLength = data.readInt();
            this.sendBuffer(sendId, buffer, bufferLength);
            reply.writeNoException();
            return true;
         case 8:
            data.enforceInterface(DESCRIPTOR);
            int renderId = data.readInt();
            this.renderBuffer(renderId);
            reply.writeNoException();
            return true;
         case 9:
            data.enforceInterface(DESCRIPTOR);
            int formatId = data.readInt();
            PixelFormat format;
            // Same presence-flag scheme as case 7, applied to the pixel format. Width and height
            // are read only after the format's contents.
            if (data.readInt() != 0) {
               format = PixelFormat.CREATOR.createFromParcel(data);
            } else {
               format = null;
            }

            int width = data.readInt();
            int height = data.readInt();
            this.setFormat(formatId, format, width, height);
            reply.writeNoException();
            return true;
         case 10:
            data.enforceInterface(DESCRIPTOR);
            int layoutId = data.readInt();
            Rect layout;
            // Same flag scheme for the layout Rect. The visible rectangles that follow use the
            // typed-array form instead, which encodes null on its own.
            if (data.readInt() != 0) {
               layout = Rect.CREATOR.createFromParcel(data);
            } else {
               layout = null;
            }

            int zOrder = data.readInt();
            Rect[] visibleRects = data.createTypedArray(Rect.CREATOR);
            this.setLayout(layoutId, layout, zOrder, visibleRects);
            reply.writeNoException();
            return true;
         case 11:
            data.enforceInterface(DESCRIPTOR);
            int startId = data.readInt();
            this.startRendering(startId);
            reply.writeNoException();
            return true;
         case 12:
            data.enforceInterface(DESCRIPTOR);
            int stopId = data.readInt();
            this.stopRendering(stopId);
            reply.writeNoException();
            return true;
         case 13:
            data.enforceInterface(DESCRIPTOR);
            int fpsId = data.readInt();
            _result = this.getRenderingFPS(fpsId);
            reply.writeNoException();
            reply.writeDouble(_result);
            return true;
         case 14:
            data.enforceInterface(DESCRIPTOR);
            int decoderId = data.readInt();
            int decoderState = this.getDecoderState(decoderId);
            reply.writeNoException();
            reply.writeInt(decoderState);
            return true;
         case 15:
            data.enforceInterface(DESCRIPTOR);
            boolean hwDecodingSupported = this.isHWDecodingSupported();
            reply.writeNoException();
            // The boolean is sent as int 1 or 0 because the Proxy reads it back with readInt.
            reply.writeInt(hwDecodingSupported ? 1 : 0);
            return true;
         // This value equals IBinder.INTERFACE_TRANSACTION, the framework query for a binder's
         // descriptor. It is answered without a token check and without an exception slot.
         case 1598968902:
            reply.writeString(DESCRIPTOR);
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Client-side implementation used for a binder in another process. Each method obtains two
       * pooled parcels, writes the token and arguments, and performs a synchronous transact. Both
       * parcels are recycled in finally, so they return to the pool on every exit path, including
       * exceptions.
       */
      private static class Proxy implements IVideoMixingOverlayService {
         /**
          * Remote binder supplied by asInterface. Every call goes through it, and asBinder returns
          * it.
          */
         private IBinder mRemote;
         /**
          * Shared by all Proxy instances and set through Stub.setDefaultImpl. It is used only when
          * transact reports a code the remote does not handle.
          */
         public static IVideoMixingOverlayService sDefaultImpl;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            // Returns the same token the Stub enforces, not a value read from the remote.
            return "com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService";
         }

         public double getServiceVersion() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            double result;
            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               // Flags 0 makes this a blocking call that waits for the reply parcel, unlike
               // FLAG_ONEWAY.
               boolean _status = this.mRemote.transact(2, _data, _reply, 0);
               // A false status means the remote did not handle code 2. Only then, and only when a
               // default is installed, is the call redirected. With no default, the reply is read
               // as if the call had been handled.
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  // Rethrows any exception the Stub recorded, before the double result is read.
                  _reply.readException();
                  result = _reply.readDouble();
                  // Returning inside try still runs finally, so both parcels are recycled on this
                  // path too.
                  return result;
               }

               // The fallback receives the original arguments, not the parcel, so it runs entirely
               // in this process.
               result = IVideoMixingOverlayService.Stub.getDefaultImpl().getServiceVersion();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return result;
         }

         public void sendClientVersion(double clientVersion) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeDouble(clientVersion);
               // Code 1 pairs with case 1 in onTransact. Void calls still wait for the reply so
               // that remote exceptions can be rethrown here.
               boolean _status = this.mRemote.transact(1, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().sendClientVersion(clientVersion);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public int createOverlay(int type) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int result;
            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(type);
               boolean _status = this.mRemote.transact(3, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  // The int result is read after the exception slot, mirroring writeNoException
                  // followed by writeInt on the Stub side.
                  result = _reply.readInt();
                  return result;
               }

               result = IVideoMixingOverlayService.Stub.getDefaultImpl().createOverlay(type);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return result;
         }

         public void removeOverlay(int id) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               boolean _status = this.mRemote.transact(4, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().removeOverlay(id);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void registerCallback(int id, IVideoMixingOverlayCallback callback) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               // A null callback is sent as a null binder. Otherwise its binder is sent, which the
               // receiver can use to call back into this object.
               _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
               boolean _status = this.mRemote.transact(5, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().registerCallback(id, callback);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void createBuffer(int sampleRate, int bufferSize, long deviceHandle) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(sampleRate);
               _data.writeInt(bufferSize);
               // The order int, int, long must match the reads in case 6, or the values shift into
               // the wrong parameters.
               _data.writeLong(deviceHandle);
               boolean _status = this.mRemote.transact(6, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().createBuffer(sampleRate, bufferSize, deviceHandle);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void sendBuffer(int id, ByteArray buffer, int bufferLength) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               // Writes 1 followed by the buffer's contents, or 0 alone, matching the flag check
               // in case 7.
               if (buffer != null) {
                  _data.writeInt(1);
                  buffer.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               // bufferLength is sent separately from the buffer object and follows it on the
               // wire.
               _data.writeInt(bufferLength);
               boolean _status = this.mRemote.transact(7, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().sendBuffer(id, buffer, bufferLength);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void renderBuffer(int id) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               boolean _status = this.mRemote.transact(8, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().renderBuffer(id);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void setFormat(int id, PixelFormat format, int width, int height) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               // Same flag scheme as sendBuffer. Width and height must come after the format's
               // contents because case 9 reads them in that order.
               if (format != null) {
                  _data.writeInt(1);
                  format.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               _data.writeInt(width);
               _data.writeInt(height);
               boolean _status = this.mRemote.transact(9, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().setFormat(id, format, width, height);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void setLayout(int id, Rect layout, int zOrder, Rect[] visibleRects) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               if (layout != null) {
                  _data.writeInt(1);
                  layout.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               _data.writeInt(zOrder);
               // writeTypedArray records a length before the elements and a separate marker for a
               // null array, which createTypedArray in case 10 reverses.
               _data.writeTypedArray(visibleRects, 0);
               boolean _status = this.mRemote.transact(10, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().setLayout(id, layout, zOrder, visibleRects);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void startRendering(int id) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               boolean _status = this.mRemote.transact(11, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().startRendering(id);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void stopRendering(int id) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               boolean _status = this.mRemote.transact(12, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IVideoMixingOverlayService.Stub.getDefaultImpl().stopRendering(id);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public double getRenderingFPS(int id) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            double result;
            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               boolean _status = this.mRemote.transact(13, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  // Read as a double to match writeDouble in case 13. Reading it with another type
                  // would misparse the reply.
                  result = _reply.readDouble();
                  return result;
               }

               result = IVideoMixingOverlayService.Stub.getDefaultImpl().getRenderingFPS(id);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return result;
         }

         public int getDecoderState(int id) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int result;
            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               _data.writeInt(id);
               boolean _status = this.mRemote.transact(14, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  // Read as an int to match writeInt in case 14.
                  result = _reply.readInt();
                  return result;
               }

               result = IVideoMixingOverlayService.Stub.getDefaultImpl().getDecoderState(id);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return result;
         }

         public boolean isHWDecodingSupported() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean result;
            try {
               _data.writeInterfaceToken("com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService");
               boolean _status = this.mRemote.transact(15, _data, _reply, 0);
               if (_status || IVideoMixingOverlayService.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  // Any nonzero int counts as true, the reverse of case 15 writing 1 or 0.
                  result = 0 != _reply.readInt();
                  return result;
               }

               // Reached only when the remote does not handle code 15 and a default is installed.
               result = IVideoMixingOverlayService.Stub.getDefaultImpl().isHWDecodingSupported();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return result;
         }
      }
   }

   /**
    * Fallback implementation that accepts every call and returns 0, 0.0 or false. Installed
    * through setDefaultImpl, it makes Proxy calls whose code the remote does not handle yield
    * these values.
    */
   public static class Default implements IVideoMixingOverlayService {
      public double getServiceVersion() throws RemoteException {
         return 0.0D;
      }

      public void sendClientVersion(double clientVersion) throws RemoteException {
      }

      public int createOverlay(int type) throws RemoteException {
         // Overlay creation through this fallback always yields 0.
         return 0;
      }

      public void removeOverlay(int id) throws RemoteException {
      }

      public void registerCallback(int id, IVideoMixingOverlayCallback callback) throws RemoteException {
      }

      public void createBuffer(int sampleRate, int bufferSize, long deviceHandle) throws RemoteException {
      }

      public void sendBuffer(int id, ByteArray buffer, int bufferLength) throws RemoteException {
      }

      public void renderBuffer(int id) throws RemoteException {
      }

      public void setFormat(int id, PixelFormat format, int width, int height) throws RemoteException {
      }

      public void setLayout(int id, Rect layout, int adjust, Rect[] visibleRects) throws RemoteException {
      }

      public void startRendering(int id) throws RemoteException {
      }

      public void stopRendering(int id) throws RemoteException {
      }

      public double getRenderingFPS(int id) throws RemoteException {
         // Rendering rate through this fallback is always 0.0.
         return 0.0D;
      }

      public int getDecoderState(int id) throws RemoteException {
         return 0;
      }

      public boolean isHWDecodingSupported() throws RemoteException {
         // Always false here, whatever the device supports.
         return false;
      }

      public IBinder asBinder() {
         // Returns null because no binder backs this object, so it cannot be sent across processes
         // as an interface.
         return null;
      }
   }
}
