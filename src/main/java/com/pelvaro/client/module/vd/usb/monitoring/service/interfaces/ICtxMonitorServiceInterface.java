/*
 * Defines the binder contract between USB session clients and the monitor service, together with
 * the Stub that receives calls and the Proxy that sends them. A caller gets an implementation from
 * Stub.asInterface: the local object when the service is in the same process, otherwise a Proxy
 * that turns each method into a numbered transaction. The Proxy writes the interface token and the
 * arguments in parameter order, and the Stub's onTransact reads them back in that same order
 * before calling the service's implementation. The parcel layout, the transaction numbers and the
 * descriptor string are shared by both halves and must change together.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface;

import java.util.List;

/**
 * Binder interface of the USB monitor service: session clients report what happens to the devices
 * they redirect, subscribe to device events and ask which devices are attached.
 */
public interface ICtxMonitorServiceInterface extends IInterface {

    void onUsbDeviceRedirectedAtClient(ICtxRedirectedDeviceStateChangedInterface stateChangedInterface, int deviceId, String engineSessionId) throws RemoteException;

    /**
     * Sent as the device id followed by the session id, and the Stub reads them in that order.
     */
    void onUsbDeviceRedirectionErrorAtClient(int deviceId, String engineSessionId) throws RemoteException;

    void onUsbDeviceRedirectionRejectedAtClient(int deviceId, String engineSessionId) throws RemoteException;

    void onUsbDeviceRedirectionCancelled(int deviceId, String engineSessionId) throws RemoteException;

    /**
     * Unlike the methods above, this group takes the session id first, and the parcel carries it
     * first.
     */
    void publishConnectionOpenFailedOnRedirectionToMonitorService(String engineSessionId, int deviceId) throws RemoteException;

    void publishUsbVirtualDriverNullOnRedirectionToMonitorService(String engineSessionId, int deviceId) throws RemoteException;

    void publishDescriptorsParsingFailedOnRedirectionToMonitorService(String engineSessionId, int deviceId) throws RemoteException;

    void onUsbDeviceStoppedFromHostToMonitorService(int deviceId, String engineSessionId) throws RemoteException;

    void publishDeviceStoppedAtClientToMonitorService(int deviceId, String engineSessionId) throws RemoteException;

    void publishRedirectionConnectingEventExceptFor(String engineSessionId, int deviceId) throws RemoteException;

    /**
     * The callback binder is written before the session id and device id, and it is null when the
     * callback is null.
     */
    void publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(ICtxRedirectedDeviceStateChangedInterface stateChangedInterface, String engineSessionId, int deviceId) throws RemoteException;

    /**
     * The Proxy writes a null binder when the callback is null, then the session id.
     */
    void registerForUSBMonitoringEvents(ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface, String sessionId) throws RemoteException;

    void unRegisterForUSBMonitoringEvents(String sessionId) throws RemoteException;

    void onUsbClientMonitorDestroyed(String sessionId) throws RemoteException;

    /**
     * The list comes back through writeTypedList and createTypedArrayList, so a null list from the
     * service arrives as null and an empty list arrives as empty.
     */
    List<CtxUsbDevice> getAttachedDevices() throws RemoteException;

    /**
     * Returns null when the service returned null, because a 0 presence flag in the reply stands
     * for no device.
     */
    CtxUsbDevice getDeviceFromMonitorRepo(int deviceId) throws RemoteException;

    /**
     * The session id is written before the callback binder, the reverse of
     * registerForUSBMonitoringEvents.
     */
    void subscribeToAutoUsb(String sessionId, ICtxMonitorClientAutoUsbCallbackHandler callbackHandler) throws RemoteException;

    void announceWindowFocusGained(String engineSessionId) throws RemoteException;

    void announceWindowFocusLost(String engineSessionId) throws RemoteException;

    /**
     * Receiving half: a service extends it, implements the interface methods, and hands the
     * instance out as its binder.
     */
    abstract class Stub extends Binder implements ICtxMonitorServiceInterface {
        /**
         * Written as the interface token by every Proxy request, checked by enforceInterface, and
         * used as the key for attachInterface, so both ends must agree on it exactly.
         */
        private static final String DESCRIPTOR = "com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION up to FIRST_CALL_TRANSACTION + 18.
         * The last one is also the upper bound of the range check in onTransact and the code
         * handled by the default branch there, so a new code needs both places updated.
         */
        static final int TRANSACTION_onUsbDeviceRedirectedAtClient = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onUsbDeviceRedirectionErrorAtClient = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onUsbDeviceRedirectionRejectedAtClient = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onUsbDeviceRedirectionCancelled = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_publishConnectionOpenFailed = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_publishUsbVirtualDriverNull = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_publishDescriptorsParsingFailed = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onUsbDeviceStoppedFromHost = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_publishDeviceStoppedAtClient = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_publishRedirectionConnectingEventExceptFor = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_publishUsbDeviceAnnouncedInSessionExceptFor = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_registerForUSBMonitoringEvents = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_unRegisterForUSBMonitoringEvents = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_onUsbClientMonitorDestroyed = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getAttachedDevices = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getDeviceFromMonitorRepo = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_subscribeToAutoUsb = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_announceWindowFocusGained = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_announceWindowFocusLost = FIRST_CALL_TRANSACTION + 18;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICtxMonitorServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                // A null binder yields null rather than a Proxy.
                return null;
            }
            // Finds an object in this process that was registered by the Stub constructor, so its
            // calls skip parcelling altogether.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICtxMonitorServiceInterface) {
                return (ICtxMonitorServiceInterface) local;
            }
            // A binder from another process gets wrapped, and every call on the result becomes a
            // transact.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before enforceInterface, so the descriptor query does not need an interface
            // token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range, such as the framework's ping code, go to
            // Binder's default handling.
            if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_announceWindowFocusLost) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the token that the Proxy's request() wrote; a call made with another
            // interface's token is refused here, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onUsbDeviceRedirectedAtClient: {
                    // Reads the binder, then the int, then the string, matching the write order in
                    // the Proxy's onUsbDeviceRedirectedAtClient.
                    ICtxRedirectedDeviceStateChangedInterface callback = ICtxRedirectedDeviceStateChangedInterface.Stub.asInterface(data.readStrongBinder());
                    int deviceId = data.readInt();
                    onUsbDeviceRedirectedAtClient(callback, deviceId, data.readString());
                    break;
                }
                case TRANSACTION_onUsbDeviceRedirectionErrorAtClient: {
                    int deviceId = data.readInt();
                    onUsbDeviceRedirectionErrorAtClient(deviceId, data.readString());
                    break;
                }
                case TRANSACTION_onUsbDeviceRedirectionRejectedAtClient: {
                    int deviceId = data.readInt();
                    onUsbDeviceRedirectionRejectedAtClient(deviceId, data.readString());
                    break;
                }
                case TRANSACTION_onUsbDeviceRedirectionCancelled: {
                    int deviceId = data.readInt();
                    onUsbDeviceRedirectionCancelled(deviceId, data.readString());
                    break;
                }
                case TRANSACTION_publishConnectionOpenFailed: {
                    // The session id is read first because callWithSession writes it before the
                    // device id.
                    String sessionId = data.readString();
                    publishConnectionOpenFailedOnRedirectionToMonitorService(sessionId, data.readInt());
                    break;
                }
                case TRANSACTION_publishUsbVirtualDriverNull: {
                    String sessionId = data.readString();
                    publishUsbVirtualDriverNullOnRedirectionToMonitorService(sessionId, data.readInt());
                    break;
                }
                case TRANSACTION_publishDescriptorsParsingFailed: {
                    String sessionId = data.readString();
                    publishDescriptorsParsingFailedOnRedirectionToMonitorService(sessionId, data.readInt());
                    break;
                }
                case TRANSACTION_onUsbDeviceStoppedFromHost: {
                    int deviceId = data.readInt();
                    onUsbDeviceStoppedFromHostToMonitorService(deviceId, data.readString());
                    break;
                }
                case TRANSACTION_publishDeviceStoppedAtClient: {
                    int deviceId = data.readInt();
                    publishDeviceStoppedAtClientToMonitorService(deviceId, data.readString());
                    break;
                }
                case TRANSACTION_publishRedirectionConnectingEventExceptFor: {
                    String sessionId = data.readString();
                    publishRedirectionConnectingEventExceptFor(sessionId, data.readInt());
                    break;
                }
                case TRANSACTION_publishUsbDeviceAnnouncedInSessionExceptFor: {
                    // Binder, then session id, then device id, matching the Proxy's write order.
                    ICtxRedirectedDeviceStateChangedInterface callback = ICtxRedirectedDeviceStateChangedInterface.Stub.asInterface(data.readStrongBinder());
                    String sessionId = data.readString();
                    publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(callback, sessionId, data.readInt());
                    break;
                }
                case TRANSACTION_registerForUSBMonitoringEvents: {
                    ICtxMonitorUsbDeviceStateChangeInterface callback = ICtxMonitorUsbDeviceStateChangeInterface.Stub.asInterface(data.readStrongBinder());
                    registerForUSBMonitoringEvents(callback, data.readString());
                    break;
                }
                case TRANSACTION_unRegisterForUSBMonitoringEvents:
                    unRegisterForUSBMonitoringEvents(data.readString());
                    break;
                case TRANSACTION_onUsbClientMonitorDestroyed:
                    onUsbClientMonitorDestroyed(data.readString());
                    break;
                // Writes its own exception header before the payload and returns at once, so the
                // shared writeNoException at the end does not add a second header after the list.
                case TRANSACTION_getAttachedDevices: {
                    List<CtxUsbDevice> devices = getAttachedDevices();
                    reply.writeNoException();
                    reply.writeTypedList(devices);
                    return true;
                }
                // The Proxy first reads the 1 or 0 presence flag and unparcels a device only on 1.
                case TRANSACTION_getDeviceFromMonitorRepo: {
                    CtxUsbDevice device = getDeviceFromMonitorRepo(data.readInt());
                    reply.writeNoException();
                    if (device != null) {
                        reply.writeInt(1);
                        // The return-value flag marks the device as the result of a call.
                        device.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_subscribeToAutoUsb: {
                    String sessionId = data.readString();
                    // The session id is read before the callback binder, matching
                    // subscribeToAutoUsb in the Proxy.
                    subscribeToAutoUsb(sessionId, ICtxMonitorClientAutoUsbCallbackHandler.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_announceWindowFocusGained:
                    announceWindowFocusGained(data.readString());
                    break;
                // Only announceWindowFocusLost's code reaches this branch, because the range check
                // together with the cases above covers every other code; for example, code
                // FIRST_CALL_TRANSACTION + 18 lands here.
                default:
                    announceWindowFocusLost(data.readString());
                    break;
            }
            // This is the only reply content for void methods, and the Proxy's send consumes it
            // through readException.
            reply.writeNoException();
            return true;
        }

        /**
         * Sending half: it turns each interface call into one synchronous transact on the remote
         * binder.
         */
        private static class Proxy implements ICtxMonitorServiceInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Every request starts with the interface token that onTransact's enforceInterface
             * checks.
             */
            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends the call and returns the reply once its exception header is read; the caller recycles it. */
            private Parcel send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes this a blocking two-way call that waits for the reply.
                    mRemote.transact(code, data, reply, 0);
                    // Throws on the caller's side when the service wrote an exception header
                    // instead of writeNoException.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply never reaches the caller, so it is recycled here.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request is recycled on every path, so callers must not touch a parcel
                    // after passing it in.
                    data.recycle();
                }
            }

            private void call(int code, Parcel data) throws RemoteException {
                // Void methods carry nothing after the exception header, so the reply is recycled
                // right away.
                send(code, data).recycle();
            }

            /**
             * Writes the device id, then the session id, for the transactions that the Stub reads
             * int-first.
             */
            private void callWithId(int code, int deviceId, String sessionId) throws RemoteException {
                Parcel data = request();
                data.writeInt(deviceId);
                data.writeString(sessionId);
                call(code, data);
            }

            /**
             * Writes the session id, then the device id, for the transactions that the Stub reads
             * string-first.
             */
            private void callWithSession(int code, String sessionId, int deviceId) throws RemoteException {
                Parcel data = request();
                data.writeString(sessionId);
                data.writeInt(deviceId);
                call(code, data);
            }

            private void callWithSession(int code, String sessionId) throws RemoteException {
                Parcel data = request();
                data.writeString(sessionId);
                call(code, data);
            }

            @Override
            public void onUsbDeviceRedirectedAtClient(ICtxRedirectedDeviceStateChangedInterface stateChangedInterface, int deviceId, String engineSessionId) throws RemoteException {
                Parcel data = request();
                // A null callback travels as a null binder.
                data.writeStrongBinder(stateChangedInterface != null ? stateChangedInterface.asBinder() : null);
                data.writeInt(deviceId);
                data.writeString(engineSessionId);
                call(TRANSACTION_onUsbDeviceRedirectedAtClient, data);
            }

            @Override
            public void onUsbDeviceRedirectionErrorAtClient(int deviceId, String engineSessionId) throws RemoteException {
                callWithId(TRANSACTION_onUsbDeviceRedirectionErrorAtClient, deviceId, engineSessionId);
            }

            @Override
            public void onUsbDeviceRedirectionRejectedAtClient(int deviceId, String engineSessionId) throws RemoteException {
                callWithId(TRANSACTION_onUsbDeviceRedirectionRejectedAtClient, deviceId, engineSessionId);
            }

            @Override
            public void onUsbDeviceRedirectionCancelled(int deviceId, String engineSessionId) throws RemoteException {
                callWithId(TRANSACTION_onUsbDeviceRedirectionCancelled, deviceId, engineSessionId);
            }

            @Override
            public void publishConnectionOpenFailedOnRedirectionToMonitorService(String engineSessionId, int deviceId) throws RemoteException {
                callWithSession(TRANSACTION_publishConnectionOpenFailed, engineSessionId, deviceId);
            }

            @Override
            public void publishUsbVirtualDriverNullOnRedirectionToMonitorService(String engineSessionId, int deviceId) throws RemoteException {
                callWithSession(TRANSACTION_publishUsbVirtualDriverNull, engineSessionId, deviceId);
            }

            @Override
            public void publishDescriptorsParsingFailedOnRedirectionToMonitorService(String engineSessionId, int deviceId) throws RemoteException {
                callWithSession(TRANSACTION_publishDescriptorsParsingFailed, engineSessionId, deviceId);
            }

            @Override
            public void onUsbDeviceStoppedFromHostToMonitorService(int deviceId, String engineSessionId) throws RemoteException {
                callWithId(TRANSACTION_onUsbDeviceStoppedFromHost, deviceId, engineSessionId);
            }

            @Override
            public void publishDeviceStoppedAtClientToMonitorService(int deviceId, String engineSessionId) throws RemoteException {
                callWithId(TRANSACTION_publishDeviceStoppedAtClient, deviceId, engineSessionId);
            }

            @Override
            public void publishRedirectionConnectingEventExceptFor(String engineSessionId, int deviceId) throws RemoteException {
                callWithSession(TRANSACTION_publishRedirectionConnectingEventExceptFor, engineSessionId, deviceId);
            }

            @Override
            public void publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(ICtxRedirectedDeviceStateChangedInterface stateChangedInterface, String engineSessionId, int deviceId) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(stateChangedInterface != null ? stateChangedInterface.asBinder() : null);
                data.writeString(engineSessionId);
                data.writeInt(deviceId);
                call(TRANSACTION_publishUsbDeviceAnnouncedInSessionExceptFor, data);
            }

            @Override
            public void registerForUSBMonitoringEvents(ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface, String sessionId) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(stateChangeInterface != null ? stateChangeInterface.asBinder() : null);
                data.writeString(sessionId);
                call(TRANSACTION_registerForUSBMonitoringEvents, data);
            }

            @Override
            public void unRegisterForUSBMonitoringEvents(String sessionId) throws RemoteException {
                callWithSession(TRANSACTION_unRegisterForUSBMonitoringEvents, sessionId);
            }

            @Override
            public void onUsbClientMonitorDestroyed(String sessionId) throws RemoteException {
                callWithSession(TRANSACTION_onUsbClientMonitorDestroyed, sessionId);
            }

            @Override
            public List<CtxUsbDevice> getAttachedDevices() throws RemoteException {
                // The request is built inline because send recycles it, and the reply is recycled
                // in finally once the list is read.
                Parcel reply = send(TRANSACTION_getAttachedDevices, request());
                try {
                    return reply.createTypedArrayList(CtxUsbDevice.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public CtxUsbDevice getDeviceFromMonitorRepo(int deviceId) throws RemoteException {
                Parcel data = request();
                data.writeInt(deviceId);
                Parcel reply = send(TRANSACTION_getDeviceFromMonitorRepo, data);
                try {
                    // Reads the presence flag that the Stub wrote; 0 gives null without reading
                    // further.
                    return reply.readInt() != 0 ? CtxUsbDevice.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void subscribeToAutoUsb(String sessionId, ICtxMonitorClientAutoUsbCallbackHandler callbackHandler) throws RemoteException {
                Parcel data = request();
                data.writeString(sessionId);
                // The session id is written before the binder, matching the Stub's read order for
                // this code.
                data.writeStrongBinder(callbackHandler != null ? callbackHandler.asBinder() : null);
                call(TRANSACTION_subscribeToAutoUsb, data);
            }

            @Override
            public void announceWindowFocusGained(String engineSessionId) throws RemoteException {
                callWithSession(TRANSACTION_announceWindowFocusGained, engineSessionId);
            }

            @Override
            public void announceWindowFocusLost(String engineSessionId) throws RemoteException {
                callWithSession(TRANSACTION_announceWindowFocusLost, engineSessionId);
            }
        }
    }
}
