/*
 * Receives USB redirection reports and subscription requests from client sessions and turns them
 * into shared monitor state and broadcast events. Every overridden handler except the two lookups
 * wraps its work in a lambda and hands it, with a label, to
 * serviceMonitor.executeAsyncSynchronized. Those lambdas change a device's redirect state and
 * owning session, keep a map of client binders keyed by session id plus device id, and keep a list
 * of event subscribers and of auto-USB subscribers. Wherever a client binder is stored, a death
 * recipient is linked to it, and that recipient queues cleanup of whatever state the client set.
 * Events then reach subscribers through serviceMonitor's publish method, or by direct calls that
 * skip the session that caused them.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.service.autousb.CtxMonitorClientAutoUsbCallbackInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbRedirectedDeviceBinderInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEvent;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbMonitorEventBinderInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.logging2.Logger2;

/**
 * Binder service object whose methods are the monitor's remote entry points; it holds no state of
 * its own beyond the monitor reference, and all maps and devices it touches belong to
 * serviceMonitor.
 */
public class CtxUsbMonitorServiceInterfaceImpl extends ICtxMonitorServiceInterface.Stub {

    /**
     * Volatile because binder threads and queued tasks read it while setServiceMonitor may replace
     * it; lambdas read this field when they run, not when they are queued.
     */
    private volatile CtxUsbServiceMonitor serviceMonitor;

    /**
     * Swaps the monitor that handlers use; a task already queued but not yet run will read the new
     * monitor, because each lambda reads the field at run time.
     */
    public void setServiceMonitor(CtxUsbServiceMonitor serviceMonitor) {
        this.serviceMonitor = serviceMonitor;
    }

    /**
     * The monitor must be non-null before any handler is called, since every method dereferences
     * it with no null check.
     */
    public CtxUsbMonitorServiceInterfaceImpl(final CtxUsbServiceMonitor serviceMonitor) {
        this.serviceMonitor = serviceMonitor;
    }

    /**
     * Marks the device ACCEPTED for engineSessionId, replaces any earlier binder registration for
     * the same session and device, and links a new death recipient before announcing
     * USB_DEVICE_ACCEPTED. If no device has this id, nothing changes and no event is sent.
     */
    @Override
    public void onUsbDeviceRedirectedAtClient(final ICtxRedirectedDeviceStateChangedInterface stateChangedInterface, final int deviceId, final String engineSessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            // The lookup runs inside the queued task, so it sees the device list as it is at run
            // time, not at the moment of the binder call.
            final CtxUsbDevice redirectedUsbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
            if (redirectedUsbDevice != null) {
                redirectedUsbDevice.setRedirectedSessionId(engineSessionId);
                redirectedUsbDevice.setDeviceState(USBRedirectState.ACCEPTED);
                // The map key is the session id with the device id appended, for example session
                // "S1" and device 7 give the key "S17".
                final CtxUsbRedirectedDeviceBinderInfo oldBinder = serviceMonitor.getRedirectedDeviceBindSessionDetail().getSessionToBinderMap().get(engineSessionId + deviceId);
                // An older registration for the same key is unlinked before it is replaced, so
                // that the old client's death cannot later reset a device now held by this new
                // registration.
                if (oldBinder != null) {
                    try {
                        // The stored interface is checked here because an entry may hold a null
                        // interface.
                        if (oldBinder.getStateChangedInterface() != null) {
                            oldBinder.getStateChangedInterface().asBinder().unlinkToDeath(oldBinder.getDeathRecipient(), 0);
                        }
                    } catch (Exception e) {
                        Logger2.error("CtxUsb", "Exception in Unlink Death Recipient for onUsbDeviceRedirectedAtClient  " + e);
                    }
                    // The old entry is removed even when unlinking threw, so the put below always
                    // starts from an empty slot.
                    serviceMonitor.getRedirectedDeviceBindSessionDetail().getSessionToBinderMap().remove(engineSessionId + deviceId);
                }
                // If building or linking the recipient fails, the entry stored below still holds
                // the recipient (or null), but that recipient was never linked, so client death
                // will not trigger cleanup.
                IBinder.DeathRecipient deathRecipient = null;
                try {
                    deathRecipient = new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            // Death notifications are queued through the same executor as every
                            // other change, so the reset is ordered with other state updates
                            // instead of running on the binder death thread.
                            serviceMonitor.executeAsyncSynchronized(() -> {
                                try {
                                    // A failure to unlink is only logged, so the device reset and
                                    // event below still run.
                                    unlinkToDeath(this, 0);
                                } catch (Exception e) {
                                    Logger2.error("CtxUsb", "Exception in binderDied in OnUSB Device Redirected  " + e);
                                }
                                // The device is looked up again because it may have been removed
                                // between registration and the client's death.
                                final CtxUsbDevice redirectedUsbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
                                if (redirectedUsbDevice != null) {
                                    redirectedUsbDevice.setRedirectedSessionId(null);
                                    redirectedUsbDevice.setDeviceState(USBRedirectState.UNSET);
                                }
                                // A missing device still yields an event, with an empty port
                                // detail, so subscribers learn the client died even when the
                                // device is gone.
                                serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.REDIRECTED_USBDEVICE_CLIENT_DIED, deviceId, (redirectedUsbDevice != null ? redirectedUsbDevice.getDevicePortDetail() : "")));
                            }, "onUsbDeviceRedirectedAtClient binderDied ");
                        }
                    };
                    stateChangedInterface.asBinder().linkToDeath(deathRecipient, 0);
                } catch (Exception e) {
                    Logger2.error("CtxUsb", "Exception in Death recipient Registration in On USB Device Redirected " + e);
                }
                // Stored even when linking failed, so later stop or destroy handling can still
                // find and drop this entry.
                serviceMonitor.getRedirectedDeviceBindSessionDetail().getSessionToBinderMap().put(engineSessionId + deviceId, new CtxUsbRedirectedDeviceBinderInfo(stateChangedInterface, deathRecipient));
                // Safe to dereference because this branch runs only when the lookup above found
                // the device.
                serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_DEVICE_ACCEPTED, deviceId, redirectedUsbDevice.getDevicePortDetail()));
            }
        }, "onUsbDeviceRedirectedAtClient");
    }

    /**
     * The session id is not compared with the device's recorded owner, so this resets the device
     * whichever session holds it. The binder map is left as is, unlike in the stop handlers.
     */
    @Override
    public void onUsbDeviceRedirectionErrorAtClient(final int deviceId, final String engineSessionId) {
        // Same pattern as the other failure reports: reset to UNSET, clear the owner, then publish
        // one event naming the failure. An unknown device id yields no event.
        serviceMonitor.executeAsyncSynchronized(() -> {
            final CtxUsbDevice redirectedUsbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
            if (redirectedUsbDevice != null) {
                redirectedUsbDevice.setDeviceState(USBRedirectState.UNSET);
                redirectedUsbDevice.setRedirectedSessionId(null);
                serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_DEVICE_REDIRECTION_ERROR, deviceId, redirectedUsbDevice.getDevicePortDetail()));
            }
        }, "onUsbDeviceRedirectionErrorAtClient");
    }

    /**
     * Rejection by the client is handled exactly like an error report, differing only in the event
     * type broadcast.
     */
    @Override
    public void onUsbDeviceRedirectionRejectedAtClient(final int deviceId, final String engineSessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            final CtxUsbDevice redirectedUsbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
            if (redirectedUsbDevice != null) {
                redirectedUsbDevice.setDeviceState(USBRedirectState.UNSET);
                redirectedUsbDevice.setRedirectedSessionId(null);
                serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_DEVICE_REDIRECTION_REJECTED, deviceId, redirectedUsbDevice.getDevicePortDetail()));
            }
        }, "onUsbDeviceRedirectionRejectedAtClient");
    }

    /**
     * Cancellation resets the device and broadcasts USB_REDIRECTION_CANCELLED; any binder entry
     * for the device stays in the map.
     */
    @Override
    public void onUsbDeviceRedirectionCancelled(final int deviceId, final String engineSessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            final CtxUsbDevice redirectedUsbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
            if (redirectedUsbDevice != null) {
                redirectedUsbDevice.setDeviceState(USBRedirectState.UNSET);
                redirectedUsbDevice.setRedirectedSessionId(null);
                serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_REDIRECTION_CANCELLED, deviceId, redirectedUsbDevice.getDevicePortDetail()));
            }
        }, "onUsbDeviceRedirectionCancelled");
    }

    /**
     * Parameter order here is session then device, the reverse of the preceding three handlers;
     * the body ignores the session id all the same.
     */
    @Override
    public void publishConnectionOpenFailedOnRedirectionToMonitorService(final String engineSessionId, final int deviceId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            final CtxUsbDevice redirectedUsbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
            if (redirectedUsbDevice != null) {
                redirectedUsbDevice.setDeviceState(USBRedirectState.UNSET);
                redirectedUsbDevice.setRedirectedSessionId(null);
                serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_REDIRECTION_CONNECTION_OPEN_FAILED, deviceId, redirectedUsbDevice.getDevicePortDetail()));
            }
        }, "publishConnectionOpenFailedOnRedirectionToMonitorService");
    }

    /**
     * Reports that the client's virtual driver was null; the device goes back to UNSET so it can
     * be offered again.
     */
    @Override
    public void publishUsbVirtualDriverNullOnRedirectionToMonitorService(final String engineSessionId, final int deviceId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            CtxUsbDevice redirectedUsbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
            if (redirectedUsbDevice != null) {
                redirectedUsbDevice.setDeviceState(USBRedirectState.UNSET);
                redirectedUsbDevice.setRedirectedSessionId(null);
                serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_CLIENT_VIRTUAL_DRIVER_NULL, deviceId, redirectedUsbDevice.getDevicePortDetail()));
            }
        }, "publishUsbVirtualDriverNullOnRedirectionToMonitorService");
    }

    /**
     * Descriptor parsing failure follows the same reset-and-publish path, with its own event type.
     */
    @Override
    public void publishDescriptorsParsingFailedOnRedirectionToMonitorService(final String engineSessionId, final int deviceId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            final CtxUsbDevice redirectedUsbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
            if (redirectedUsbDevice != null) {
                redirectedUsbDevice.setDeviceState(USBRedirectState.UNSET);
                redirectedUsbDevice.setRedirectedSessionId(null);
                serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_DEVICE_DESCRIPTOR_PARSING_FAILED, deviceId, redirectedUsbDevice.getDevicePortDetail()));
            }
        }, "publishDescriptorsParsingFailedOnRedirectionToMonitorService");
    }

    /**
     * Host-side stop and client-side stop share one helper and differ only in the event passed
     * along.
     */
    @Override
    public void onUsbDeviceStoppedFromHostToMonitorService(final int deviceId, final String engineSessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            handleUsbDeviceStoppedFromClientOrFromHost(deviceId, engineSessionId, CtxUsbDeviceEvent.USB_DEVICE_STOPPED_AT_HOST);
        }, "onUsbDeviceStoppedFromHostToMonitorService");
    }

    /**
     * Client-side counterpart of the host stop; the helper runs inside this queued task.
     */
    @Override
    public void publishDeviceStoppedAtClientToMonitorService(final int deviceId, final String engineSessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            handleUsbDeviceStoppedFromClientOrFromHost(deviceId, engineSessionId, CtxUsbDeviceEvent.USB_DEVICE_STOPPED_AT_CLIENT);
        }, "publishDeviceStoppedAtClientToMonitorService");
    }

    /**
     * Runs only from inside a queued task, so it does not queue itself. Resets the device, drops
     * the binder registration for this session and device, then publishes the given event. Nothing
     * happens for an unknown device id.
     */
    private void handleUsbDeviceStoppedFromClientOrFromHost(final int deviceId, final String engineSessionId, final CtxUsbDeviceEvent deviceEvent) {
        final CtxUsbDevice usbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
        if (usbDevice != null) {
            usbDevice.setDeviceState(USBRedirectState.UNSET);
            usbDevice.setRedirectedSessionId(null);
            // Uses the same session-plus-device key as the redirect and announce handlers; for
            // example "S1" and 7 look up "S17".
            final CtxUsbRedirectedDeviceBinderInfo oldBinder = serviceMonitor.getRedirectedDeviceBindSessionDetail().getSessionToBinderMap().get(engineSessionId + deviceId);
            if (oldBinder != null) {
                try {
                    // There is no null check on the interface here; a null one raises inside the
                    // try, is logged, and the removal below still runs.
                    oldBinder.getStateChangedInterface().asBinder().unlinkToDeath(oldBinder.getDeathRecipient(), 0);
                } catch (Exception e) {
                    Logger2.error("CtxUsb", "Exception in unlinkToDeath in  handleUsbDeviceStoppedFromClientOrFromHost " + e);
                }
                serviceMonitor.getRedirectedDeviceBindSessionDetail().getSessionToBinderMap().remove(engineSessionId + deviceId);
            }
            // Published after the binder entry is gone, so subscribers see the event only once
            // cleanup is done.
            serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(deviceEvent, deviceId, usbDevice.getDevicePortDetail()));
        }
    }

    /**
     * Sets the device to CONNECTING for engineSessionId and tells every other subscribed session,
     * by direct callback rather than the monitor's publish method. The originating session gets no
     * event.
     */
    @Override
    public void publishRedirectionConnectingEventExceptFor(final String engineSessionId, final int deviceId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            final CtxUsbDevice usbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
            if (usbDevice != null) {
                usbDevice.setDeviceState(USBRedirectState.CONNECTING);
                usbDevice.setRedirectedSessionId(engineSessionId);
                // Iterates the subscriber keys and fetches each entry again below; a key whose
                // entry is gone yields null and is skipped.
                for (final String sessionId : serviceMonitor.getUsbDeviceEventDetail().getEventSubscribers().keySet()) {
                    // Compared ignoring case, so session "abc" also skips a subscriber registered
                    // as "ABC".
                    if (sessionId.equalsIgnoreCase(engineSessionId)) {
                        continue;
                    }
                    final CtxUsbMonitorEventBinderInfo binderInfo = serviceMonitor.getUsbDeviceEventDetail().getSubscriber(sessionId);
                    if (binderInfo != null) {
                        try {
                            // Each callback has its own try, so one failing or dead client does
                            // not stop delivery to the rest.
                            binderInfo.getStateChangeInterface().usbDevicesStateChanged(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_CONNECTING, usbDevice.getDeviceId(), usbDevice.getDevicePortDetail()));
                        } catch (final Exception ex) {
                            Logger2.error("CtxUsb", "RemoteException occurred for publishRedirectionConnectionEventExceptFor publish " + ex);
                        }
                    }
                }
            } else {
                Logger2.error("CtxUsb", "In publishRedirectionConnectionEventExceptFor Usb Device is not present");
            }
        }, "publishRedirectionConnectingEventExceptFor");
    }

    /**
     * Combines the announce state change with a binder registration like the one in the accepted
     * handler, then notifies every subscriber except the announcing session with
     * USB_DEVICE_ANNOUNCED.
     */
    @Override
    public void publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(final ICtxRedirectedDeviceStateChangedInterface stateChangedInterface, final String engineSessionId, final int deviceId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            final CtxUsbDevice usbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
            if (usbDevice != null) {
                // The device is recorded as announced for this session before any callback, so a
                // subscriber that queries during delivery sees the new state.
                usbDevice.setDeviceState(USBRedirectState.ANNOUNCED);
                usbDevice.setRedirectedSessionId(engineSessionId);
                // As with the accepted handler, a failed link leaves an entry whose recipient
                // never fires.
                IBinder.DeathRecipient deathRecipient = null;
                try {
                    deathRecipient = new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            serviceMonitor.executeAsyncSynchronized(() -> {
                                Logger2.info("CtxUsb", "Registered Binder for Announced Device Died for Device " + deviceId + " and engineSessionId " + engineSessionId);
                                try {
                                    unlinkToDeath(this, 0);
                                } catch (Exception e) {
                                    Logger2.error("CtxUsb", "Exception in binderDied for  publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor " + e);
                                }

                                final CtxUsbDevice redirectedUsbDevice = serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
                                if (redirectedUsbDevice != null) {
                                    redirectedUsbDevice.setRedirectedSessionId(null);
                                    redirectedUsbDevice.setDeviceState(USBRedirectState.UNSET);
                                }
                                serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.ANNOUNCED_USBDEVICE_CLIENT_DIED, deviceId, redirectedUsbDevice != null ? redirectedUsbDevice.getDevicePortDetail() : ""));
                            }, "publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor Binder Died");
                        }
                    };
                    // If linking throws, it is logged at info level and the registration and
                    // broadcast still go ahead.
                    stateChangedInterface.asBinder().linkToDeath(deathRecipient, 0);
                } catch (Exception ex) {
                    Logger2.info("CtxUsb", "Unable to register Death callback for USB device announce for device Device " + deviceId + " and engineSessionId " + engineSessionId);
                }
                // Written with put, so an existing entry under the same key is overwritten.
                serviceMonitor.getRedirectedDeviceBindSessionDetail().getSessionToBinderMap().put(engineSessionId + deviceId, new CtxUsbRedirectedDeviceBinderInfo(stateChangedInterface, deathRecipient));
                // Same skip rule as the connecting broadcast: the announcing session is excluded
                // by case-insensitive match.
                for (final String sessionId : serviceMonitor.getUsbDeviceEventDetail().getEventSubscribers().keySet()) {
                    if (sessionId.equalsIgnoreCase(engineSessionId)) {
                        continue;
                    }
                    final CtxUsbMonitorEventBinderInfo binderInfo = serviceMonitor.getUsbDeviceEventDetail().getSubscriber(sessionId);
                    if (binderInfo != null) {
                        try {
                            binderInfo.getStateChangeInterface().usbDevicesStateChanged(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_DEVICE_ANNOUNCED, usbDevice.getDeviceId(), usbDevice.getDevicePortDetail()));
                        } catch (final Exception ex) {
                            Logger2.error("CtxUsb", "RemoteException occurred for publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor publish " + ex);
                        }
                    }
                }
            } else {
                Logger2.error("CtxUsb", "In publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor Usb Device is not present and device Id " + deviceId + " for Session " + engineSessionId);
            }
        }, "publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor");
    }


    /**
     * Adds the caller as an event subscriber under sessionId and links a death recipient that
     * removes the subscriber when the caller's process dies.
     */
    @Override
    public void registerForUSBMonitoringEvents(final ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface, final String sessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            // Left null if building the recipient throws; the subscriber is then stored without
            // one.
            IBinder.DeathRecipient deathRecipient = null;
            try {
                try {
                    deathRecipient = new IBinder.DeathRecipient() {

                        @Override
                        public void binderDied() {
                            serviceMonitor.executeAsyncSynchronized(() -> {
                                Logger2.info("CtxUsb", "Registered Binder for USBMonitoringEvents Died");
                                try {
                                    unlinkToDeath(this, 0);
                                } catch (final Exception ex) {
                                    Logger2.error("CtxUsb", "Exception in Binder Died Callback for registerForUSBMonitoringEvents " + ex);
                                }
                                // Removal by session id clears whatever subscriber holds that id
                                // when the death is handled.
                                serviceMonitor.getUsbDeviceEventDetail().removeSubscriber(sessionId);
                            }, "registerForUSBMonitoringEvents Binder Died");
                        }
                    };
                    // A link failure is caught by the inner try, so the subscriber is still added
                    // below.
                    stateChangeInterface.asBinder().linkToDeath(deathRecipient, 0);
                } catch (final Exception ex) {
                    Logger2.error("CtxUsb", "Exception in registerForUSBMonitoringEvents DeathRecipient registration " + ex);
                }
                // Only a failure here reaches the outer catch.
                serviceMonitor.getUsbDeviceEventDetail().addToSubscriberList(sessionId, new CtxUsbMonitorEventBinderInfo(stateChangeInterface, deathRecipient));
            } catch (final Exception ex) {
                // The return just ends the lambda; nothing follows it.
                Logger2.error("CtxUsb", "Exception While registering Death recepient For USBMonitoringEvent client ");
                return;
            }
        }, "registerForUSBMonitoringEvents");
    }

    /**
     * Unlinks the subscriber's death recipient and removes it; removal runs even when no entry
     * exists, so a repeated call is harmless.
     */
    @Override
    public void unRegisterForUSBMonitoringEvents(final String sessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            final CtxUsbMonitorEventBinderInfo monitorEventBinderInfo = serviceMonitor.getUsbDeviceEventDetail().getSubscriber(sessionId);
            if (monitorEventBinderInfo != null) {
                try {
                    // Unlinked first so the recipient cannot later fire and remove a subscriber
                    // registered again under the same session id.
                    monitorEventBinderInfo.getStateChangeInterface().asBinder().unlinkToDeath(monitorEventBinderInfo.getDeathRecipient(), 0);
                } catch (final Exception ex) {
                    Logger2.error("CtxUsb", "Exception in unRegisterForUSBMonitoringEvents " + ex);
                }
            }
            serviceMonitor.getUsbDeviceEventDetail().removeSubscriber(sessionId);
        }, "unRegisterForUSBMonitoringEvents");
    }

    /**
     * Full cleanup when a session's client monitor goes away: drops its event subscription, resets
     * every device it holds in ACCEPTED, ANNOUNCED or CONNECTING, drops their binder entries,
     * broadcasts once, then drops its auto-USB subscription.
     */
    @Override
    public void onUsbClientMonitorDestroyed(final String sessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            // The subscriber entry is fetched before removal so its death recipient can be
            // unlinked.
            final CtxUsbMonitorEventBinderInfo info = serviceMonitor.getUsbDeviceEventDetail().getSubscriber(sessionId);
            if (info != null) {
                try {
                    info.getStateChangeInterface().asBinder().unlinkToDeath(info.getDeathRecipient(), 0);
                } catch (Exception e) {
                    Logger2.error("CtxUsb", "Exception in onUsbClientMonitorDestroyed " + e);
                }
            }
            // Removed before the broadcast below, so the departing session does not receive its
            // own death event.
            serviceMonitor.getUsbDeviceEventDetail().removeSubscriber(sessionId);
            // Held while iterating so that code elsewhere that locks the same list cannot change
            // it mid-loop.
            synchronized (serviceMonitor.getCtxUsbDevices().getRedirectedDevices()) {
                for (final CtxUsbDevice device : serviceMonitor.getCtxUsbDevices().getRedirectedDevices()) {
                    // Devices in other states, such as UNSET, are left as they are.
                    if (device.getDeviceState().equals(USBRedirectState.ACCEPTED)
                            || device.getDeviceState().equals(USBRedirectState.ANNOUNCED)
                            || device.getDeviceState().equals(USBRedirectState.CONNECTING)
                    ) {
                        // Case-insensitive, matching how sessions are compared elsewhere in this
                        // class.
                        if (device.getRedirectedSessionId().equalsIgnoreCase(sessionId)) {
                            // The binder map is keyed by session id + device id, so take the key before the session is cleared
                            final String binderKey = device.getRedirectedSessionId() + device.getDeviceId();
                            device.setDeviceState(USBRedirectState.UNSET);
                            device.setRedirectedSessionId(null);
                            // The looked-up entry is unlinked only when it holds a non-null
                            // interface.
                            final CtxUsbRedirectedDeviceBinderInfo oldBinder = serviceMonitor.getRedirectedDeviceBindSessionDetail().getSessionToBinderMap().get(binderKey);
                            if (oldBinder != null) {
                                try {
                                    if (oldBinder.getStateChangedInterface() != null) {
                                        oldBinder.getStateChangedInterface().asBinder().unlinkToDeath(oldBinder.getDeathRecipient(), 0);
                                    }
                                } catch (final Exception ex) {
                                    Logger2.error("CtxUsb", "Exception in onUsbClientMonitorDestroyed unlinkToDeath " + ex);
                                }
                            }
                            // Removed even when the lookup found nothing or unlinking threw.
                            serviceMonitor.getRedirectedDeviceBindSessionDetail().getSessionToBinderMap().remove(binderKey);
                        }
                    }
                }
            }
            // Sent once for the whole session, with device id 0 and an empty port detail, whether
            // or not any device matched.
            serviceMonitor.publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.REDIRECTED_USBDEVICE_CLIENT_DIED, 0, ""));

            // Auto-USB cleanup for this session comes last and only acts if an entry exists.
            final CtxMonitorClientAutoUsbCallbackInfo callbackInfo = serviceMonitor.getAutoUsbConfig().getAutoUsbSessionToSubscriberMap().get(sessionId);
            if (callbackInfo != null) {
                try {
                    callbackInfo.getAutoUsbCallbackHandler().asBinder().unlinkToDeath(callbackInfo.getDeathRecipient(), 0);
                } catch (Exception e) {
                    Logger2.error("CtxUsb", "Exception in autoUsbConfig unlinkToDeath on client monitor destruction cleanup in Monitor Service" + e);
                }
                serviceMonitor.getAutoUsbConfig().getAutoUsbSessionToSubscriberMap().remove(sessionId);
            }
        }, "onUsbClientMonitorDestroyed");
    }

    /**
     * Runs directly on the calling binder thread, not through the queue, and returns whatever the
     * monitor supplies.
     */
    @Override
    public List<CtxUsbDevice> getAttachedDevices() throws RemoteException {
        return serviceMonitor.getAttachedUsbDevices();
    }

    /**
     * Returns the device for the id, or null when none matches. It takes the monitor's state lock
     * instead of queuing, because it must hand back a result to the caller.
     */
    @Override
    public CtxUsbDevice getDeviceFromMonitorRepo(int deviceId)  {
        try {

            // Taken inside the try, and the finally block always unlocks, including when the
            // lookup throws.
            serviceMonitor.getMonitorServiceStateLock().lock();
            return serviceMonitor.getCtxUsbDevices().getDeviceWithDeviceId(deviceId);
        } finally {

            serviceMonitor.getMonitorServiceStateLock().unlock();
        }
    }

    /**
     * Replaces any existing auto-USB subscription for sessionId with this handler, links a
     * recipient that drops it on death, then triggers an auto-redirect pass.
     */
    @Override
    public void subscribeToAutoUsb(String sessionId, ICtxMonitorClientAutoUsbCallbackHandler callbackHandler) throws RemoteException {
        serviceMonitor.executeAsyncSynchronized(() -> {
            // The existence check ignores case, but the get and remove below use the exact session
            // string.
            if (serviceMonitor.getAutoUsbConfig().getAutoUsbSessionToSubscriberMap().keySet().stream()
                    .anyMatch((key) -> (key.equalsIgnoreCase(sessionId)))) {
                final CtxMonitorClientAutoUsbCallbackInfo callbackHandlerInfo = serviceMonitor.getAutoUsbConfig().getAutoUsbSessionToSubscriberMap().get(sessionId);
                if ((callbackHandlerInfo != null) && (callbackHandlerInfo.getDeathRecipient() != null) && (callbackHandlerInfo.getAutoUsbCallbackHandler() != null)) {
                    try {
                        callbackHandlerInfo.getAutoUsbCallbackHandler().asBinder().unlinkToDeath(callbackHandlerInfo.getDeathRecipient(), 0);
                    } catch (Exception ex) {
                        Logger2.error("CtxUsb", "Exception in subscribeToAutoUsb on unlinking the old death recipient  " + ex);
                    }
                }
                // The old entry is removed whether or not its unlink succeeded, so the new one
                // added below is the only one.
                serviceMonitor.getAutoUsbConfig().getAutoUsbSessionToSubscriberMap().remove(sessionId);
            }
            IBinder.DeathRecipient deathRecipient = null;
            try {
                deathRecipient = new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        serviceMonitor.executeAsyncSynchronized(() -> {
                            Logger2.info("CtxUsb", "Registered Binder for subscribeToAutoUsb Died");
                            try {
                                unlinkToDeath(this, 0);
                            } catch (Exception e) {
                                Logger2.error("CtxUsb", "Exception in Binder Died Callback for subscribeToAutoUsb  " + e);
                            }
                            // Removes by session id, so it would also drop a newer subscription
                            // stored later under the same id.
                            serviceMonitor.getAutoUsbConfig().getAutoUsbSessionToSubscriberMap().remove(sessionId);
                        }, "binderDied in subscribeToAutoUsb ");
                    }
                };
                // On failure the subscription is still added below, with a recipient that never
                // fires.
                callbackHandler.asBinder().linkToDeath(deathRecipient, 0);
            } catch (Exception e) {
                Logger2.error("CtxUsb", "Exception in subscribeToAutoUsb DeathRecipient registration " + e);
            }
            // Added after the old entry is gone, so each session holds at most one handler here.
            serviceMonitor.getAutoUsbConfig().addAutoUsbSubscriber(sessionId, callbackHandler, deathRecipient);
            // Queued with executeAsync after the subscription is stored, so the redirect pass,
            // called with null, sees the new subscriber.
            serviceMonitor.executeAsync(() -> {
                serviceMonitor.tryAutoRedirectUsbDevices(null);
            });
        }, "subscribeToAutoUsb");
    }

    /**
     * Records the focused session; the latch is released only on the change from no focused
     * session to one.
     */
    @Override
    public void announceWindowFocusGained(String engineSessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            // Read before the set below, so for example null then "A" counts down, while "A" then
            // "B" does not.
            boolean isNoCurrentFocussedSession = serviceMonitor.getAutoUsbConfig().getLastFocussedSession().get() == null;
            serviceMonitor.getAutoUsbConfig().getLastFocussedSession().set(engineSessionId);
            if (isNoCurrentFocussedSession) {
                // Lets code waiting on this latch proceed once the first focus arrives.
                serviceMonitor.getAutoUsbConfig().getLastFocussedSessionInitLatch().countDown();
            }
        }, "announceWindowFocusGained");
    }

    /**
     * Clears focus only if the session losing focus is the one recorded, compared ignoring case;
     * with "A" recorded, a loss reported for "B" changes nothing.
     */
    @Override
    public void announceWindowFocusLost(String engineSessionId) {
        serviceMonitor.executeAsyncSynchronized(() -> {
            // The null check comes first because an unfocused state stores null.
            if ((serviceMonitor.getAutoUsbConfig().getLastFocussedSession().get() != null) && (engineSessionId.equalsIgnoreCase(serviceMonitor.getAutoUsbConfig().getLastFocussedSession().get()))) {
                serviceMonitor.getAutoUsbConfig().getLastFocussedSession().set(null);
                // A fresh latch of count one makes later waiters block again until the next focus
                // gain counts it down.
                serviceMonitor.getAutoUsbConfig().setLastFocussedSessionInitLatch(new CountDownLatch(1));
            }
        }, "announceWindowFocusLost");
    }
}
