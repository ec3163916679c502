/*
 * Attach and detach broadcasts reach usbAttachReceiver, which queues onUsbDeviceAttached or
 * onUsbDeviceDetached through executeAsyncSynchronized. Those handlers update ctxUsbDevices, tell
 * the session a detached device was redirected to, and publish events to every event subscriber.
 * An attach also hands the device to tryAutoRedirectUsbDevices on the async pool, which waits
 * there until a focused session is known. setupUsbServiceMonitor has to run before
 * destroyUsbServiceMonitor, which uses the context it stores.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.service.autousb.CtxMonitorClientAutoUsbCallbackInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.autousb.CtxMonitorServiceAutoUsbDetail;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevicesDetail;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbRedirectedDeviceBindSessionDetail;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbRedirectedDeviceBinderInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxServiceMonitorUsbDeviceEventDetail;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEvent;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbMonitorEventBinderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import app.logging2.Logger2;

/**
 * The USB monitor service's state: the attached devices with the session each is redirected to,
 * the sessions subscribed to device events and to auto-redirection, and the attach and detach
 * broadcasts that keep them current. State changes run one at a time on a single thread under
 * the state lock; other work (auto-redirection, which waits for a focused session) runs apart.
 */
public class CtxUsbServiceMonitor {
    /**
     * Taken by every task that executeAsyncSynchronized queues and by getAttachedUsbDevices, and
     * handed out by getMonitorServiceStateLock. Because it is reentrant, a queued task that calls
     * getAttachedUsbDevices does not block on itself.
     */
    private final ReentrantLock monitorServiceStateLock = new ReentrantLock();
    private final CtxUsbDevicesDetail ctxUsbDevices = new CtxUsbDevicesDetail();
    private final CtxUsbRedirectedDeviceBindSessionDetail redirectedDeviceBindSessionDetail = new CtxUsbRedirectedDeviceBindSessionDetail();
    private final CtxServiceMonitorUsbDeviceEventDetail usbDeviceEventDetail = new CtxServiceMonitorUsbDeviceEventDetail();
    private final CtxMonitorServiceAutoUsbDetail autoUsbConfig = new CtxMonitorServiceAutoUsbDetail();
    private final CtxUsbMonitorServiceInterfaceImpl usbMonitorServiceInterface = new CtxUsbMonitorServiceInterfaceImpl(this);
    /**
     * A single thread, so queued state changes run strictly in submission order, for example an
     * attach before the detach of the same device.
     */
    private final ExecutorService stateExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate pool for work that may block, such as the latch wait in tryAutoRedirectUsbDevices;
     * running that on stateExecutor would hold up every later attach and detach until a session
     * had focus.
     */
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool();
    private Context context;

    private final BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // A broadcast without a device extra is ignored.
            final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                executeAsyncSynchronized(() -> onUsbDeviceAttached(usbDevice), "onUsbDeviceAttached");
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                executeAsyncSynchronized(() -> onUsbDeviceDetached(usbDevice), "onUsbDeviceDetached");
            }
        }
    };

    /** Records the devices already attached and starts listening for attach and detach. */
    public void setupUsbServiceMonitor(Context serviceContext) {
        // The application context is kept because destroyUsbServiceMonitor must unregister the
        // receiver from the same context it was registered with.
        context = serviceContext.getApplicationContext();
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbAttachReceiver, filter);
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The initial scan is queued like a broadcast, so it runs under the state lock.
        // addAttachedDevice matches by device name, so a device found by the scan and also
        // announced by an attach broadcast is recorded once.
        executeAsyncSynchronized(() -> {
            // Without a UsbManager no devices are recorded, though the receiver stays registered.
            if (usbManager != null) {
                for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                    addAttachedDevice(usbDevice);
                }
            }
        }, "setupUsbServiceMonitor");
    }

    /**
     * A failure to unregister is logged and does not stop the shutdown. shutdownNow drops queued
     * tasks and interrupts running ones, so a task waiting in tryAutoRedirectUsbDevices returns
     * without offering devices.
     */
    public void destroyUsbServiceMonitor() {
        try {
            context.unregisterReceiver(usbAttachReceiver);
        } catch (Exception e) {
            Logger2.error("CtxUsb", "Exception unregistering the USB attach receiver " + e);
        }
        stateExecutor.shutdownNow();
        asyncExecutor.shutdownNow();
    }

    public IBinder getUsbMonitorServiceInterface() {
        return usbMonitorServiceInterface;
    }

    /**
     * Runs task on the cached pool without the state lock, alongside state changes.
     */
    public void executeAsync(Runnable task) {
        asyncExecutor.execute(task);
    }

    /** Queues task behind earlier state changes and runs it under the state lock. */
    public void executeAsyncSynchronized(Runnable task, String taskName) {
        // An exception from task is logged under taskName, and the finally block still unlocks, so
        // one failing task does not block the tasks queued after it.
        stateExecutor.execute(() -> {
            monitorServiceStateLock.lock();
            try {
                task.run();
            } catch (Exception e) {
                Logger2.error("CtxUsb", "Exception in monitor service task " + taskName + " " + e);
            } finally {
                monitorServiceStateLock.unlock();
            }
        });
    }

    public ReentrantLock getMonitorServiceStateLock() {
        return monitorServiceStateLock;
    }

    public CtxUsbDevicesDetail getCtxUsbDevices() {
        return ctxUsbDevices;
    }

    public CtxUsbRedirectedDeviceBindSessionDetail getRedirectedDeviceBindSessionDetail() {
        return redirectedDeviceBindSessionDetail;
    }

    public CtxServiceMonitorUsbDeviceEventDetail getUsbDeviceEventDetail() {
        return usbDeviceEventDetail;
    }

    public CtxMonitorServiceAutoUsbDetail getAutoUsbConfig() {
        return autoUsbConfig;
    }

    /**
     * Returns a copy, so callers can iterate while devices come and go. It waits for any running
     * state task to release the lock, then also synchronizes on the list object itself while
     * copying.
     */
    public List<CtxUsbDevice> getAttachedUsbDevices() {
        monitorServiceStateLock.lock();
        try {
            synchronized (ctxUsbDevices.getRedirectedDevices()) {
                return new ArrayList<>(ctxUsbDevices.getRedirectedDevices());
            }
        } finally {
            monitorServiceStateLock.unlock();
        }
    }

    /** Tells every subscribed session of the event; a session that cannot be reached is skipped. */
    public void publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(CtxUsbDeviceEventInfo eventInfo) {
        // Iterates a copy of the subscriber map's values, so subscribers added or removed
        // meanwhile do not disturb the loop. An exception from one subscriber is logged without
        // skipping the rest.
        for (CtxUsbMonitorEventBinderInfo subscriber : new ArrayList<>(usbDeviceEventDetail.getEventSubscribers().values())) {
            try {
                subscriber.getStateChangeInterface().usbDevicesStateChanged(eventInfo);
            } catch (Exception e) {
                Logger2.error("CtxUsb", "Exception publishing " + eventInfo.getCtxUsbDeviceEvent() + " " + e);
            }
        }
    }

    /**
     * Offers devices not yet redirected (all of them when devices is null) to the session that has
     * focus, once one has, if it subscribed to auto-redirection.
     */
    public void tryAutoRedirectUsbDevices(List<CtxUsbDevice> devices) {
        try {
            // Blocks until the latch is counted down. An interrupt restores the thread's interrupt
            // flag and gives up.
            autoUsbConfig.getLastFocussedSessionInitLatch().await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        String sessionId = autoUsbConfig.getLastFocussedSession().get();
        CtxMonitorClientAutoUsbCallbackInfo subscriber = sessionId == null ? null : autoUsbConfig.getAutoUsbSessionToSubscriberMap().get(sessionId);
        // A missing focused session, no subscriber for it, or a subscriber without a handler each
        // end the attempt silently.
        if (subscriber == null || subscriber.getAutoUsbCallbackHandler() == null) {
            return;
        }
        List<CtxUsbDevice> candidates = new ArrayList<>();
        // Only devices still in UNSET state are offered. When an attach matches a record already
        // in another state, addAttachedDevice returns that record, and it is filtered out here.
        for (CtxUsbDevice device : devices != null ? devices : getAttachedUsbDevices()) {
            if (device.getDeviceState().equals(USBRedirectState.UNSET)) {
                candidates.add(device);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        try {
            subscriber.getAutoUsbCallbackHandler().tryStartAutoRedirectionFor(candidates);
        } catch (Exception e) {
            Logger2.error("CtxUsb", "Exception offering devices for auto redirection " + e);
        }
    }

    /**
     * Looks the device up by its platform device name. Only when none matches is a new record
     * made, in UNSET state with an id from generateDeviceId, so repeated attaches of one name
     * reuse one record and keep its id.
     */
    private CtxUsbDevice addAttachedDevice(UsbDevice usbDevice) {
        CtxUsbDevice device = ctxUsbDevices.getDeviceWithPortDetail(usbDevice.getDeviceName());
        if (device == null) {
            device = new CtxUsbDevice(USBRedirectState.UNSET, CtxUsbContext.CtxUsbDeviceParser.generateDeviceId(),
                    usbDevice.getDeviceName(), null, CtxUsbContext.CtxUsbDeviceParser.getUsbDeviceName(usbDevice));
            ctxUsbDevices.addToRedirectedDevices(device);
        }
        return device;
    }

    private void onUsbDeviceAttached(UsbDevice usbDevice) {
        CtxUsbDevice device = addAttachedDevice(usbDevice);
        // The event is published on the state thread while the state lock is held, before
        // auto-redirection is tried.
        publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_ATTACHED, device.getDeviceId(), device.getDevicePortDetail()));
        List<CtxUsbDevice> attached = new ArrayList<>();
        attached.add(device);
        // Auto-redirection gets a one-element list and runs on the async pool, since it can wait
        // on the focus latch.
        executeAsync(() -> tryAutoRedirectUsbDevices(attached));
    }

    /** Forgets the device and tells the session it was redirected to, if any, that it is gone. */
    private void onUsbDeviceDetached(UsbDevice usbDevice) {
        CtxUsbDevice device = ctxUsbDevices.getDeviceWithPortDetail(usbDevice.getDeviceName());
        // A detach for a device that was never recorded publishes nothing.
        if (device == null) {
            return;
        }
        ctxUsbDevices.getRedirectedDevices().remove(device);
        String sessionId = device.getRedirectedSessionId();
        if (sessionId != null) {
            // Binder entries are keyed by the session id followed by the device id's string form;
            // session "s1" with device 7 gives "s17".
            CtxUsbRedirectedDeviceBinderInfo binder = redirectedDeviceBindSessionDetail.getSessionToBinderMap().remove(sessionId + device.getDeviceId());
            if (binder != null && binder.getStateChangedInterface() != null) {
                try {
                    // The session is told first and the death recipient is unlinked after. If
                    // telling it throws, the unlink is skipped and the exception is logged.
                    binder.getStateChangedInterface().onRedirectedUSBDeviceStateChanged(new CtxUsbDeviceEventInfo(
                            CtxUsbDeviceEvent.USB_ACCEPTED_OR_ANNOUNCED_DEVICE_DETACHED, device.getDeviceId(), device.getDevicePortDetail()));
                    binder.getStateChangedInterface().asBinder().unlinkToDeath(binder.getDeathRecipient(), 0);
                } catch (Exception e) {
                    Logger2.error("CtxUsb", "Exception telling the session a redirected device is gone " + e);
                }
            }
        }
        // Every event subscriber hears of the detach, whether or not the device was redirected.
        publishUSBDeviceStateChangeEventForRegisteredEventSubscribers(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_DETACHED, device.getDeviceId(), device.getDevicePortDetail()));
    }
}
