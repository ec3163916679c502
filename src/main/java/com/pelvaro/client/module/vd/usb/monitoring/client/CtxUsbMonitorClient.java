/*
 * Connects one session's USB redirection to a bound monitor service over Binder. It binds lazily,
 * forwards the session's events and outcomes to the service, and takes service callbacks for auto
 * redirection candidates, device state changes and detaches of redirected devices. A redirect goes
 * from redirectUsbDevice, which opens the device, parses its descriptors and announces it through
 * the session's virtual driver, to handleUsbRedirectionDeviceAnnounceResponse, which applies the
 * server's answer locally and reports it to the service. Most service calls are queued on the
 * eight-thread usbExecutor, while the one-thread autoUsbExecutor runs permission waits and alert
 * dialogs strictly in submission order. serviceInterface and the bound and crash flags are shared
 * between threads, initializeBinderIfNeeded must run before serviceInterface is used, and
 * destroyUsbClientMonitor tears everything down.
 */
package com.pelvaro.client.module.vd.usb.monitoring.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.USBStruct.USBVarBuf;
import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbRequestRepo;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUsbUrbRepoItem;
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdeviceannounce.CtxUsbAnnounceResponseHandler;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicepermission.CtxPermissionResponse;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicestate.CtxUsbDevicesStateChangeListener;
import com.pelvaro.client.module.vd.usb.monitoring.service.CtxUsbMonitorService;
import com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEvent;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface;
import com.pelvaro.client.module.vd.usb.thread.CtxUsbThreadFactory;
import com.pelvaro.client.module.vd.usb.ui.CtxManageUsbDevicesActivity;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.logging2.Logger2;

public class CtxUsbMonitorClient
{

    private static final String TAG = "CtxUsbMonitorClient";

    /**
     * Used to bind and unbind the service, read error strings after a reconnect and start the USB
     * activity; setAppContext can replace it after construction.
     */
    private Context                              applicationContext;
    /**
     * Null means not connected. onServiceConnected sets it and onServiceDisconnected clears it,
     * and every caller that binds first reads it only after initializeBinderIfNeeded has seen it
     * non-null.
     */
    private volatile ICtxMonitorServiceInterface serviceInterface;
    /**
     * The same instance is passed to bindService and unbindService, and Android matches a binding
     * by this object, so it must not be replaced between the two calls.
     */
    private volatile ServiceConnection           usbServiceConnection;
    /**
     * Lock and wait object shared by initializeBinderIfNeeded, which waits on it, and
     * onServiceConnected, which notifies on it once the proxy is stored.
     */
    private final Object                         SERVICE_CONNECTION_SYNC_OBJ = new Object();
    /**
     * True from onServiceConnected until onServiceDisconnected. setIsBoundToService swaps in a
     * whole new AtomicBoolean, and from then on the connection callbacks update that object.
     */
    private AtomicBoolean                        isBoundToService            = new AtomicBoolean(
            false);
    /**
     * Held by announce responses, host and client stops, listener dispatch and unregistration.
     * Even on the eight-thread usbExecutor these updates run one at a time, so a state change
     * cannot interleave with an announce response for the same device.
     */
    public final  Object                         MONITOR_CLIENT_STATE_UPDATE_OBJ = new Object();

    /**
     * Pairs the Binder stub the service calls with the listener that receives the events. It is
     * created by registerForUsbMonitoringEventsAsync and cleared under
     * MONITOR_CLIENT_STATE_UPDATE_OBJ by unRegisterUsbMonitoringEventsAsync.
     */
    private volatile CtxClientMonitorStateChangeEventBinder monitorStateChangeEventBinder;
    /**
     * Source of the session id and the USB virtual driver for every call. It starts as an instance
     * built from two null arguments until setCtxSessionInfo replaces it.
     */
    private volatile CtxUsbSessionInfo                      ctxSessionInfo;

    /**
     * One thread, so queued auto redirection jobs and alert dialogs run in the order they are
     * submitted, and a job that blocks holds up every job queued after it.
     */
    private          ExecutorService autoUsbExecutor = Executors.newFixedThreadPool(1, new CtxUsbThreadFactory());
    /**
     * Read once in the constructor. It gates autoUsbInit and forwardFocusChangeEvent and can be
     * overridden later through setAutoUSBRedirection.
     */
    private volatile boolean         isAutoUSBRedirectionEnabled;
    /**
     * Set when the service disconnects and checked on the next connect. Clearing it there makes
     * the crash dialog appear once per disconnect rather than on every later connect.
     */
    private          AtomicBoolean   isMonitorServiceCrashed                   = new AtomicBoolean(
            false);
    /**
     * Set by registration and cleared by unregistration. Each announce response reads it once, so
     * a handler removed mid-response is still called for that one response.
     */
    private volatile CtxUsbAnnounceResponseHandler announceResponseHandler;
    private          ExecutorService                usbExecutor;
    private          AppCompatActivity              ctxUsbActivityInstance;

    public void setCtxSessionInfo (CtxUsbSessionInfo ctxSessionInfo)
    {
        this.ctxSessionInfo = ctxSessionInfo;
    }

    public CtxUsbSessionInfo getCtxSessionInfo ()
    {
        return ctxSessionInfo;
    }
    /**
     * The getter hands out this same list, so every caller shares and can change this one
     * instance.
     */
    private List<Integer>  optimizedVcUsbInterfaceClassList = new ArrayList<>();

    /**
     * Only builds the connection callback and executors; no binding happens here. The first
     * initializeBinderIfNeeded call binds. The callback reads applicationContext only when it
     * runs, so assigning the context after creating it is enough.
     */
    public CtxUsbMonitorClient (Context applicationContext)
    {
        ctxSessionInfo = new CtxUsbSessionInfo(null, null);
        usbServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected (ComponentName name, IBinder service)
            {
                // The proxy is stored before notifyAll, so a thread woken in
                // initializeBinderIfNeeded sees it non-null and leaves its wait loop.
                serviceInterface = ICtxMonitorServiceInterface.Stub.asInterface(service);
                Logger2.info("CtxUsb", "Monitor Service Connected");
                synchronized (SERVICE_CONNECTION_SYNC_OBJ)
                {
                    SERVICE_CONNECTION_SYNC_OBJ.notifyAll();
                }
                isBoundToService.set(true);

                // First connect after a disconnect: the registered listener's activity is closed
                // and an error dialog is queued. The flag is then cleared so the next ordinary
                // reconnect shows nothing.
                if (isMonitorServiceCrashed.get())
                {
                    // The registered listener has to be a CtxManageUsbDevicesActivity here,
                    // because it is cast to that type and finished.
                    if (monitorStateChangeEventBinder != null && monitorStateChangeEventBinder.getStateChangeListener() != null)
                    {
                        ((CtxManageUsbDevicesActivity) monitorStateChangeEventBinder.getStateChangeListener()).finish();
                    }

                    showAlertDialogSynchronized(
                            CtxUsbMonitorClient.this.applicationContext.getResources().getString(R.string.USB_ErrorTittle),
                            CtxUsbMonitorClient.this.applicationContext.getResources().getString(
                                    R.string.USB_MonitoringServiceUnexpectedlyStopped));
                    isMonitorServiceCrashed.set(false);
                }
            }

            @Override
            public void onServiceDisconnected (ComponentName name)
            {
                // Clearing the proxy makes the next initializeBinderIfNeeded take its binding
                // branch. Android keeps a BIND_AUTO_CREATE binding alive and calls
                // onServiceConnected again once the service is running, and that call then sees
                // the crash flag.
                serviceInterface = null;
                isBoundToService.set(false);
                isMonitorServiceCrashed.set(true);
                //Sending safe removal request on behalf of all devices which were redirected
                // as usb monitoring service has got crashed.
                for (int deviceId : CtxUrbRequestRepo.getUrbRequestRepo().keySet())
                {
                    notifyUsbDeviceGoneToServer(deviceId);
                }
                Logger2.info("CtxUsb", "Monitor Service Disconnected");
            }
        };

        this.applicationContext = applicationContext;
        // With eight threads, service calls and Binder callback work can run concurrently. Only
        // the blocks that hold MONITOR_CLIENT_STATE_UPDATE_OBJ are serialized with each other.
        usbExecutor = Executors.newFixedThreadPool(8, new CtxUsbThreadFactory());
        isAutoUSBRedirectionEnabled = CtxUsbContext.isAutoUsbRedirectionEnabled(this.applicationContext);
    }

    /**
     * Leaves the context, the connection callback and usbExecutor unset, so an instance built this
     * way depends on setAppContext, setUsbExecutor, setServiceInterface and the other setters
     * before it does any work.
     */
    public CtxUsbMonitorClient ()
    {
    }

    public List<Integer> getOptimizedVcUsbInterfaceClassList ()
    {
        return optimizedVcUsbInterfaceClassList;
    }

    /**
     * Registers the device and its open connection in the CtxUsbDevice list, attaches the parsed
     * descriptors, and sends the announce command through the session's virtual driver. The device
     * is added first because getDeviceForID must find it before setDescriptors can be called. The
     * caller must already have checked that the virtual driver is non-null.
     */
    private void announceUsbDeviceToServer (final int deviceId,
            UsbDevice candidate,
            UsbDeviceConnection connection,
            CtxUsbDescriptorParser usbDescriptorParser)
    {
        CtxUsbDevice.addDevicetoList(deviceId, candidate, connection);
        CtxUsbDevice.getDeviceForID(deviceId).setDescriptors(usbDescriptorParser);
        // announce usb device
        USBVarBuf devDesc = new USBVarBuf();
        // byteCount and data come from the same wire array, so they always agree; an 18-byte
        // device descriptor, for example, gives byteCount 18.
        devDesc.byteCount = usbDescriptorParser.getDeviceDescriptor().getWireData().length;
        devDesc.data = usbDescriptorParser.getDeviceDescriptor().getWireData();
        USBVarBuf cfgDesc = new USBVarBuf();
        cfgDesc.byteCount = usbDescriptorParser.getConfigDescriptorWiredata().length;
        cfgDesc.data = usbDescriptorParser.getConfigDescriptorWiredata();

        USBVarBuf strDesc = new USBVarBuf();
        strDesc.byteCount = usbDescriptorParser.getStringDescriptorWiredata().length;
        strDesc.data = usbDescriptorParser.getStringDescriptorWiredata();

        // The announce sends the string, device and configuration buffers in that order. The
        // server's answer arrives later through handleUsbRedirectionDeviceAnnounceResponse.
        getCtxSessionInfo().getUsbVirtualDriver()
                .processCmdAnnounceDeviceC2H(deviceId,
                        1,
                        9,
                        strDesc,
                        devDesc,
                        cfgDesc);
        // ANNOUNCED is set only after the command is sent. The announce response later moves the
        // device to ACCEPTED or removes it.
        CtxUsbDevice.getDeviceForID(deviceId).setRedirectState(USBRedirectState.ANNOUNCED);
    }

    /**
     * Binds to the monitor service if needed and waits until its interface is connected.
     */
    private void initializeBinderIfNeeded ()
    {
        // Fast path with no lock when already connected and bound. The branch is entered if either
        // check fails, but binding only starts when the proxy itself is null.
        if (serviceInterface == null || !isBoundToService.get())
        {
            synchronized (SERVICE_CONNECTION_SYNC_OBJ)
            {
                if (serviceInterface == null)
                {
                    //bind request is an async call so we need to wait for the serviceInterface to
                    // be initialized through the onServiceConnected callback from android for the
                    // service
                    Intent intent =
                            new Intent(applicationContext, CtxUsbMonitorService.class);
                    applicationContext.bindService(intent,
                            usbServiceConnection,
                            Context.BIND_AUTO_CREATE);

                    // wait releases the lock, so a second caller can enter this block while the
                    // first waits. Each caller loops until the proxy is set, and an interrupt is
                    // only logged and the loop goes on, so the method returns only once the
                    // service has connected.
                    while (serviceInterface == null)
                    {
                        try
                        {
                            // The five-second timeout makes the loop recheck the proxy even if a
                            // notifyAll was missed.
                            SERVICE_CONNECTION_SYNC_OBJ.wait(5000);
                        }
                        catch (Exception e)
                        {
                            Logger2.info("CtxUsb",
                                    "Monitor Client Connection wait Interrupted " + e);
                        }
                    }
                }
            }
        }
    }

    private CtxUsbAnnounceResponseHandler getAnnounceResponseHandler ()
    {
        return announceResponseHandler;
    }

    private void setAnnounceResponseHandler (CtxUsbAnnounceResponseHandler announceResponseHandler)
    {
        this.announceResponseHandler = announceResponseHandler;
    }

    /**
     * Each device becomes its own job on the single auto USB thread, so devices are handled one
     * after another in list order.
     */
    private void tryStartAutoUsbRedirectionAtMonitorClient (
            final List<com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice> attachedDevicesFromMonitorService)
    {
        attachedDevicesFromMonitorService
                .forEach(device -> autoUsbExecutor.execute(() -> redirectDeviceWithAutoUsb(device)));
    }

    /**
     * Redirects one device reported by the service, asking the user for permission first when
     * needed. A device the service lists that CtxUsbContext cannot find by port detail is skipped
     * and the service is not told.
     */
    private void redirectDeviceWithAutoUsb (com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice device)
    {
        UsbDevice candidate = CtxUsbContext.getDeviceList().get(device.getDevicePortDetail());
        if (candidate != null)
        {
            // New flags for each request, so a notifyAll caused by another device's answer ends
            // this wait only once this request has answered.
            final AtomicBoolean permissionGranted = new AtomicBoolean(false);
            final AtomicBoolean permissionAnswered = new AtomicBoolean(false);
            if (!CtxUsbContext.hasPermission(candidate))
            {
                CtxUsbContext.requestPermission(candidate,
                        applicationContext,
                        new CtxPermissionResponse()
                        {
                            @Override
                            public void onUsbDevicePermissionDenied (UsbDevice candidate)
                            {
                                permissionGranted.set(false);
                                // AUTO_USB_SYNC_OBJ is static, so every waiter is woken and each
                                // checks the answered flag of its own request.
                                synchronized (AUTO_USB_SYNC_OBJ)
                                {
                                    permissionAnswered.set(true);
                                    AUTO_USB_SYNC_OBJ.notifyAll();
                                }

                            }

                            @Override
                            public void onUsbDevicePermissionGranted (UsbDevice candidate)
                            {
                                permissionGranted.set(true);
                                synchronized (AUTO_USB_SYNC_OBJ)
                                {
                                    permissionAnswered.set(true);
                                    AUTO_USB_SYNC_OBJ.notifyAll();
                                }

                            }
                        });
                // block until the permission callback answers
                synchronized (AUTO_USB_SYNC_OBJ)
                {
                    try
                    {
                        // Waits with no timeout until a permission callback for this request
                        // answers, so this auto USB thread stays blocked if neither callback ever
                        // runs; autoUsbExecutor has one thread, so later devices and queued alert
                        // dialogs wait behind it.
                        while (!permissionAnswered.get())
                        {
                            AUTO_USB_SYNC_OBJ.wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Logger2.warn(TAG, "Error message : " + Logger2.getStackTraceString(e));
                    }
                }

                // If the wait was interrupted before an answer, permissionGranted is still false.
                // The device then takes the cancelled path, exactly as for a denial.
                if (permissionGranted.get())
                {
                    redirectPermissionGrantedDeviceThroughAutoUsb(candidate, device);
                }
                else
                {
                    // The service is told of the cancellation with the device id and the port
                    // detail that was used for the lookup.
                    onUsbDeviceRedirectionCancelled(device.getDeviceId(),
                            device.getDevicePortDetail());
                }
            }
            else
            {
                redirectPermissionGrantedDeviceThroughAutoUsb(candidate, device);
            }
        }
    }

    /**
     * The null handler and null context make redirectUsbDevice skip every UI update and the
     * activity cast.
     */
    private void redirectPermissionGrantedDeviceThroughAutoUsb (UsbDevice candidate,
            com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice device)
    {
        redirectUsbDevice(getCtxSessionInfo().getSessionId(),
                candidate,
                device.getDeviceId(),
                null,
                null);
        Logger2.info("CtxUsb",
                "Redirected USB device " + candidate + " Using Auto USB redirection");
    }

    /**
     * Runs on the caller's thread, which here is the announce response task holding
     * MONITOR_CLIENT_STATE_UPDATE_OBJ, so binding blocks that lock. It hands the service a stub
     * that sends device-gone to the server when the redirected device detaches.
     */
    private void onUSBDeviceRedirectedAtClient (int ctxDeviceId, String screenId)
    {
        initializeBinderIfNeeded();
        try
        {
            serviceInterface.onUsbDeviceRedirectedAtClient(new ICtxRedirectedDeviceStateChangedInterface.Stub()
            {
                @Override
                public void onRedirectedUSBDeviceStateChanged (CtxUsbDeviceEventInfo ctxUsbDeviceEventInfo)
                        throws RemoteException
                {
                    // The Binder callback is moved onto usbExecutor, and every event other than
                    // the detach of an accepted or announced device is ignored.
                    executeAsync(() -> {
                        if (ctxUsbDeviceEventInfo.getCtxUsbDeviceEvent()
                                .equals(CtxUsbDeviceEvent.USB_ACCEPTED_OR_ANNOUNCED_DEVICE_DETACHED))
                        { notifyUsbDeviceGoneToServer(ctxUsbDeviceEventInfo.getDeviceId()); }
                    });
                }
            }, ctxDeviceId, screenId);
        }
        catch (Exception e)
        {
            Logger2.warn("CtxUsb", "CtxUsbMonitorClient :onUSBDeviceRedirectedAtClient() " + e);
            Logger2.warn("CtxUsb", "Exception during onUSBDeviceRedirectedAtClient ");
        }
    }

    /**
     * Reports an ERROR announce response to the service without blocking the response task. The
     * argument order is device id, then session id.
     */
    private void onUsbDeviceRedirectionErrorAtClient (int deviceId)
    {
        executeAsync(() -> {
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.onUsbDeviceRedirectionErrorAtClient(deviceId,
                        getCtxSessionInfo().getSessionId());
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb", "CtxUsbMonitorClient :onUsbDeviceRedirectionErrorAtClient() " + e);
                Logger2.warn("CtxUsb", "Exception during onUsbDeviceRedirectionErrorAtClient ");
            }
        });
    }

    /**
     * Reports a REJECTED announce response, with the same argument order as the error report.
     */
    private void onUsbDeviceRedirectionRejectedAtClient (int deviceId)
    {
        executeAsync(() -> {
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.onUsbDeviceRedirectionRejectedAtClient(deviceId,
                        getCtxSessionInfo().getSessionId());
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb", "CtxUsbMonitorClient :onUsbDeviceRedirectionRejectedAtClient() " + e);
                Logger2.warn("CtxUsb", "Exception during onUsbDeviceRedirectionRejectedAtClient ");
            }
        });
    }

    /**
     * The argument order here is session id, then device id, the reverse of the error and
     * rejection reports.
     */
    private void publishConnectionOpenFailedOnRedirectionToMonitorService (String sessionId,
            int deviceId)
    {
        executeAsync(() -> {
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.publishConnectionOpenFailedOnRedirectionToMonitorService(sessionId,
                        deviceId);
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb",
                        "CtxUsbMonitorClient :publishConnectionOpenFailedOnRedirectionToMonitorService() " + e);
                Logger2.warn("CtxUsb", "Unable to publishConnectionOpenFailedOnRedirectionToMonitorService  ");
            }
        });
    }

    private void publishDescriptorsParsingFailedOnRedirectionToMonitorService (String sessionId,
            int deviceId)
    {
        executeAsync(() -> {
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.publishDescriptorsParsingFailedOnRedirectionToMonitorService(
                        sessionId,
                        deviceId);
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb",
                        "CtxUsbMonitorClient :publishDescriptorsParsingFailedonRedirectionToMonitorService() " + e);
                Logger2.warn("CtxUsb", "Parsing Device Descriptors Failed  ");
            }
        });
    }

    /**
     * redirectUsbDevice sends this before it opens the device, with this session's id and the
     * device id.
     */
    private void publishRedirectionConnectionEventExceptForSessionToMonitorService (
            String sessionId, int deviceId)
    {
        executeAsync(() -> {
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.publishRedirectionConnectingEventExceptFor(sessionId, deviceId);
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb",
                        "CtxUsbMonitorClient :publishRedirectionConnectionEventExceptForSessionToMonitorService() " + e);
                Logger2.warn("CtxUsb",
                        "Unable to publishRedirectionConnectionEventExceptForSessionToMonitorService ");
            }
        });
    }

    private void publishUSBVirtualDriverNullOnRedirectionToMonitorService (String sessionId,
            int deviceId)
    {
        executeAsync(() -> {
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.publishUsbVirtualDriverNullOnRedirectionToMonitorService(sessionId,
                        deviceId);
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb",
                        "CtxUsbMonitorClient :publishUSBVirtualDriverNullOnRedirectionToMonitorService() " + e);
                Logger2.warn("CtxUsb", "Usb Virtual Driver is null and informing the service... ");
            }
        });
    }

    /**
     * Registers the same detach handling as onUSBDeviceRedirectedAtClient, so a device that
     * detaches after being announced but before any response still produces device-gone.
     */
    private void publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor (String sessionId,
            int deviceId)
    {
        executeAsync(() -> {
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(new ICtxRedirectedDeviceStateChangedInterface.Stub()
                {
                    @Override
                    public void onRedirectedUSBDeviceStateChanged (CtxUsbDeviceEventInfo ctxUsbDeviceEventInfo)
                            throws RemoteException
                    {
                        executeAsync(() -> {
                            if (ctxUsbDeviceEventInfo
                                    .getCtxUsbDeviceEvent()
                                    .equals(CtxUsbDeviceEvent.USB_ACCEPTED_OR_ANNOUNCED_DEVICE_DETACHED))
                            { notifyUsbDeviceGoneToServer(ctxUsbDeviceEventInfo.getDeviceId()); }
                        });
                    }
                }, sessionId, deviceId);
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb",
                        "CtxUsbMonitorClient :publishDescriptorsParsingFailedonRedirectionToMonitorService() " + e);
                Logger2.warn("CtxUsb", "Parsing Device Descriptors Failed  ");
            }
        });

    }

    /**
     * A single lock shared by every instance of this class. It is used only by the permission wait
     * in redirectDeviceWithAutoUsb and its two callbacks.
     */
    private static final Object AUTO_USB_SYNC_OBJ = new Object();

    /**
     * When enabled, subscribes this session to auto USB in the background. The service later
     * passes a list of attached devices, which goes from the Binder thread to usbExecutor and
     * then, one job per device, to autoUsbExecutor.
     */
    public void autoUsbInit (PropertySource propertySource)
    {
        if (isAutoUSBRedirectionEnabled)
        {
            executeAsync(() -> {
                initializeBinderIfNeeded();
                try
                {
                    serviceInterface.subscribeToAutoUsb(getCtxSessionInfo().getSessionId(),
                            new ICtxMonitorClientAutoUsbCallbackHandler.Stub()
                            {
                                @Override
                                public void tryStartAutoRedirectionFor (
                                        List<com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice> attachedDevicesFromMonitorService)
                                        throws RemoteException
                                {
                                    executeAsync(() -> tryStartAutoUsbRedirectionAtMonitorClient(
                                            attachedDevicesFromMonitorService));
                                }
                            });
                }
                catch (Exception e)
                {
                    Logger2.warn("CtxUsb", "CtxUsbMonitorClient :autoUsbInit() "+e);
                    Logger2.warn("CtxUsb", "Exception during autoUsbInit ");
                }
            });
        }
        else
        {
            Logger2.info("CtxUsb", "Auto Usb Redirection is disabled!!!!");
        }
    }

    /**
     * Clears the stored activity reference kept through setCurrentUsbActivityInstance.
     */
    public void clearCurrentUsbActivityInstance ()
    {
        this.ctxUsbActivityInstance = null;
    }

    /**
     * Releases the redirected devices, informs and unbinds from the monitor service
     * and shuts down the executors.
     */
    public void destroyUsbClientMonitor ()
    {
        // Teardown runs on the caller's thread. The loop covers every device id currently in the
        // shared URB request repository: it cleans up the URBs of ids that still have an entry and
        // removes each id still in the CtxUsbDevice list.
        CtxUsbMonitorClientRepository.removeFromClientRepository(getCtxSessionInfo().getSessionId());
        for (Integer deviceId : CtxUrbRequestRepo.getUrbRequestRepo().keySet())
        {
            // A missing repository item only skips the URB cleanup; a device still listed for that
            // id is removed anyway.
            CtxUsbUrbRepoItem item = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
            if (item != null)
            {
                CtxUsbContext.cleanUpUrbsOnDeviceRemovalForDeviceId(deviceId);
            }
            if (CtxUsbDevice.getDeviceForID(deviceId) != null)
            {
                CtxUsbDevice.cleanUpAndRemoveDevice(deviceId);
            }
        }
        // The service is told only while bound; unbinding runs even after a crash so the
        // binding does not stay registered.
        if (isBoundToService.get() && serviceInterface != null)
        {
            try
            {
                serviceInterface.onUsbClientMonitorDestroyed(getCtxSessionInfo().getSessionId());
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb", "Exception in destroyUsbClientMonitor " + e);
            }
        }
        Logger2.info("CtxUsb", "Unbinding from USB Monitoring Service");
        try
        {
            // Android throws if this connection was never bound, for example when no call ever
            // reached initializeBinderIfNeeded, and the catch turns that into a log line.
            applicationContext.unbindService(usbServiceConnection);
        }
        catch (Exception e)
        {
            Logger2.warn("CtxUsb", "Exception while unbinding from service " + e.toString());
        }
        if (usbExecutor != null)
        {
            try
            {
                // shutdownNow interrupts running jobs and drops queued ones. That ends blocked
                // dialog and permission waits, whose interrupts are caught and logged. Only
                // usbExecutor is set to null afterwards.
                usbExecutor.shutdownNow();
                usbExecutor = null;
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb", "destroyUsbClientMonitor " + e.toString());
            }
        }
        autoUsbExecutor.shutdownNow();

    }

    /**
     * broad casting focus gained or Lost signals on sessions basis without
     * any further filtration like force gain, force lost, etc.
     */
    public void forwardFocusChangeEvent (boolean hasFocus)
    {
        // Sent only when auto redirection is enabled; otherwise the service gets no focus events
        // from this session.
        if (isAutoUSBRedirectionEnabled)
        {
            executeAsync(() -> {
                initializeBinderIfNeeded();
                if (hasFocus)
                {
                    try
                    {
                        serviceInterface.announceWindowFocusGained(ctxSessionInfo.getSessionId());
                    }
                    catch (Exception e)
                    {
                        Logger2.warn("CtxUsb", "CtxUsbMonitorClient :forwardFocusChangeEvent() " + e);
                        Logger2.warn("CtxUsb", "Exception during announceWindowFocusGained ");
                    }
                }
                else
                {
                    try
                    {
                        serviceInterface.announceWindowFocusLost(ctxSessionInfo.getSessionId());
                    }
                    catch (Exception e)
                    {
                        Logger2.warn("CtxUsb", "CtxUsbMonitorClient :forwardFocusChangeEvent() " + e);
                        Logger2.warn("CtxUsb", "Exception during announceWindowFocusLost ");
                    }
                }
            });
        }
    }

    /**
     * Blocks the caller while binding. Any exception gives an empty list instead of a failure.
     */
    public List<com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice> getAttachedDevices ()
    {
        try
        {
            initializeBinderIfNeeded();
            return serviceInterface.getAttachedDevices();
        }
        catch (Exception e)
        {
            Logger2.warn("CtxUsb", "CtxUsbMonitorClient :getAttachedDevices() " + e);
            Logger2.warn("CtxUsb", "unable to retrieve attached USB Devices from Usb Monitor Service ");
        }
        return new ArrayList<>();
    }

    /**
     * Every task shares the eight-thread pool, so tasks have no ordering between them unless they
     * take MONITOR_CLIENT_STATE_UPDATE_OBJ.
     */
    public void executeAsync (Runnable runnable)
    {
        usbExecutor.execute(runnable);
    }

    /**
     * Synchronous lookup. It returns null both when the call throws and when the service has no
     * such device, so callers cannot tell the two apart.
     */
    public com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice getUSBDeviceFromMonitorServiceRepo (int deviceId)
    {
        initializeBinderIfNeeded();
        try
        {
            return serviceInterface.getDeviceFromMonitorRepo(deviceId);
        }
        catch (Exception e)
        {
            Logger2.warn("CtxUsb", "CtxUsbMonitorClient :getUSBDeviceFromMonitorServiceRepo() " + e);
            Logger2.warn("CtxUsb", "Exception during Usb device access from Monitor Repository");
        }
        return null;
    }

    /**
     * The local device is removed before the service is told, both under the state lock.
     * serviceInterface is used without binding first, so this relies on an earlier bind, and an
     * exception from the call is only logged.
     */
    public void handleDeviceStopFromHostAsync (final int deviceId)
    {
        executeAsync(() -> {
            synchronized (MONITOR_CLIENT_STATE_UPDATE_OBJ)
            {
                Logger2.info("CtxUsb", " handleDeviceStopFromHostAsync  " + deviceId);
                if (CtxUsbDevice.getDeviceForID(deviceId) != null)
                {
                    CtxUsbDevice.cleanUpAndRemoveDevice(deviceId);
                }
                try
                {
                    serviceInterface.onUsbDeviceStoppedFromHostToMonitorService(deviceId,
                            getCtxSessionInfo().getSessionId());
                }
                catch (Exception e)
                {
                    Logger2.warn("CtxUsb",
                            "Exception in calling Service Method in handleDeviceStopFromHostAsync for Device Id  " + deviceId + " " + e);
                }
            }
        });
    }

    public void handleUsbRedirectionDeviceAnnounceResponse (final int deviceId,
            USBRedirectState status)
    {
        executeAsync(() -> {
            synchronized (MONITOR_CLIENT_STATE_UPDATE_OBJ)
            {
                // Local redirector entry created by announceUsbDeviceToServer. A null here means
                // the device was never announced by this client or has already been removed.
                CtxUsbDevice device = CtxUsbDevice.getDeviceForID(deviceId);
                Context context = CtxUsbContext.getApplicationContext();
                if (device != null)
                {
                    // The local effect comes first: ACCEPTED marks the device and REJECTED removes
                    // it. ERROR leaves the local entry untouched.
                    if (status.equals(USBRedirectState.ACCEPTED))
                    {
                        device.setRedirectState(USBRedirectState.ACCEPTED);
                    }
                    else if (status.equals(USBRedirectState.REJECTED))
                    {
                        CtxUsbDevice.cleanUpAndRemoveDevice(deviceId);
                    }
                    Logger2.info("CtxUsb",
                            "Usb Device announce Response for Device " + deviceId + " and status is " + status);
                    // Synchronous service lookup made while holding the state lock, so other state
                    // updates wait on this Binder call.
                    com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice ctxUsbDeviceFromServiceRepo = getUSBDeviceFromMonitorServiceRepo(
                            deviceId);

                    if (ctxUsbDeviceFromServiceRepo != null)
                    {
                        CtxUsbAnnounceResponseHandler announceResponseHandler = getAnnounceResponseHandler();

                        if (status.equals(USBRedirectState.ACCEPTED))
                        {
                            // Example: status ACCEPTED while the service repository shows UNSET.
                            // The device is reported gone to the server, and no handler callback,
                            // detach watch or analytics follow.
                            if (ctxUsbDeviceFromServiceRepo.getDeviceState().equals(USBRedirectState.UNSET))
                            {
                                notifyUsbDeviceGoneToServer(deviceId);
                            }
                            else
                            {
                                // The detach watcher is registered before the handler hears of the
                                // acceptance.
                                onUSBDeviceRedirectedAtClient(deviceId,
                                        getCtxSessionInfo().getSessionId());
                                if (announceResponseHandler != null)
                                {
                                    announceResponseHandler.onUsbDeviceAccepted(deviceId);
                                }

                                // Analytics for the accepted device run as a separate task,
                                // outside the state lock, with a one-entry list.
                                executeAsync(() -> {
                                    List<CtxDeviceDetailForAnalytics> connectedDevices = new ArrayList<>();
                                    connectedDevices
                                            .add(new CtxDeviceDetailForAnalytics(ctxUsbDeviceFromServiceRepo.getUsbDeviceName(),
                                                    ctxUsbDeviceFromServiceRepo.getDeviceId()));
                                    CtxUsbContext.sendAnalyticsEventForDevices(connectedDevices,
                                            "Redirected_Usb_Devices");
                                });
                            }
                        }
                        else if (status.equals(USBRedirectState.ERROR))
                        {
                            // Error path: the service and the handler are told and a dialog is
                            // queued; the device name is then logged from the service copy.
                            onUsbDeviceRedirectionErrorAtClient(deviceId);
                            if (announceResponseHandler != null)
                            {
                                announceResponseHandler.onUsbDeviceConnectionError(deviceId);
                            }
                            showAlertDialogSynchronized(context.getString(R.string.USB_ErrorTittle),
                                    context.getString(R.string.UNABLE_TO_CONNECT_TO_DEVICE));
                            Logger2.warn("CtxUsb",
                                    " Redirection error for Device " + ctxUsbDeviceFromServiceRepo.getUsbDeviceName());
                        }
                        else if (status.equals(USBRedirectState.REJECTED))
                        {
                            onUsbDeviceRedirectionRejectedAtClient(deviceId);
                            if (announceResponseHandler != null)
                            {
                                announceResponseHandler.onUsbDeviceRejected(deviceId);
                            }
                            showAlertDialogSynchronized(context.getString(R.string.USB_ErrorTittle),
                                    context.getString(
                                            R.string.UNABLE_TO_GET_INTERFACE_RIGHTS_ON_USB_DEVICE));
                        }
                    }
                    else
                    {
                        // No service copy: only ACCEPTED triggers device-gone, and ERROR or
                        // REJECTED end here after the local step above.
                        if (status.equals(USBRedirectState.ACCEPTED))
                        {
                            notifyUsbDeviceGoneToServer(deviceId);
                        }
                    }
                }
                else
                {
                    // Whatever the status, device-gone is sent and the service is told of a
                    // cancellation with an empty port string.
                    Logger2.info("CtxUsb",
                            "Usb device not found in Redirector Repository ? Device Id " + deviceId);
                    notifyUsbDeviceGoneToServer(deviceId);
                    onUsbDeviceRedirectionCancelled(deviceId, "");
                }
            }
        });
    }

    /**
     * The session id goes in the CTXSESSIONID extra. Android requires FLAG_ACTIVITY_NEW_TASK when
     * an activity is started from a non-activity context, which is why only the
     * application-context branch adds it.
     */
    public void launchUSBActivity (Activity foregroundActivity)
    {
        //On ARC devices the activity is started from the application context in a new task
        Intent intent = new Intent(applicationContext, CtxManageUsbDevicesActivity.class);
        intent.putExtra("CTXSESSIONID", ctxSessionInfo.getSessionId());
        if (DeviceUtils.isArcDevice(foregroundActivity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        }
        else
        {
            foregroundActivity.startActivity(intent);
        }

    }

    /**
     * Runs on the caller's thread, including the main-thread disconnect callback. The session's
     * virtual driver must be non-null, and only stopUsbDeviceFromClientAsync checks that before
     * calling. Order: local removal, then the device-gone command, then URB cleanup.
     */
    public void notifyUsbDeviceGoneToServer (int deviceId)
    {
        Logger2.info("CtxUsb", "sending device gone to server for device " + deviceId);
        CtxUsbDevice device = CtxUsbDevice.getDeviceForID(deviceId);
        if (device != null)
        {
            CtxUsbDevice.cleanUpAndRemoveDevice(deviceId);
        }
        getCtxSessionInfo().getUsbVirtualDriver().processCmdDeviceGoneC2H(deviceId);

        CtxUsbContext.cleanUpUrbsOnDeviceRemovalForDeviceId(deviceId);

    }

    /**
     * Inform Monitor Service that redirection has been cancelled at client for a particular USB device
     *
     * @param deviceId   id of the device
     * @param portNumber port detail of the device
     */
    public void onUsbDeviceRedirectionCancelled (int deviceId, String portNumber)
    {
        // The port detail is passed through unchanged; one caller passes an empty string when the
        // port is unknown.
        executeAsync(() -> {
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.onUsbDeviceRedirectionCancelled(deviceId, portNumber);
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb", "CtxUsbMonitorClient :onUsbDeviceRedirectionCancelled() " + e);
                Logger2.warn("CtxUsb", "Unable to call Redirection Cancelled Service Method ");
            }
        });
    }


    public void promptPermissionDialogForChromeBooks ()
    {
        //the device list is only requested here to bring up the permission dialog
        if (CtxUsbContext.isChromeBook(applicationContext))
        {
            CtxUsbContext.getDeviceList();
        }
    }

    /**
     * Redirect the USB device using CTX USB APIs
     */
    public void redirectUsbDevice (String engineSessionId,
            final UsbDevice usbDevice,
            final int ctxDeviceId,
            Handler UIHandler,
            Context context)
    {
        // A non-null context must be a CtxManageUsbDevicesActivity, since it is cast.
        // engineSessionId is only logged, and the session id sent to the service comes from
        // ctxSessionInfo.
        CtxManageUsbDevicesActivity activity = null;
        if (context != null)
        {
            activity = (CtxManageUsbDevicesActivity) context;
        }
        // This local variable hides the field, so the dialog strings below come from
        // CtxUsbContext's context and not from the one this client was built with.
        Context applicationContext =
                CtxUsbContext.getApplicationContext();
        if (getCtxSessionInfo().getUsbVirtualDriver() != null)
        {
            publishRedirectionConnectionEventExceptForSessionToMonitorService(getCtxSessionInfo().getSessionId(),
                    ctxDeviceId);
            // A null connection leads to the no exclusive access branch. On success the connection
            // is kept by the device list through announceUsbDeviceToServer.
            UsbDeviceConnection usbDeviceConnection =
                    CtxUsbContext.openDevice(usbDevice);
            if (usbDeviceConnection != null)
            {

                CtxUsbDescriptorParser usbDescriptorParser =
                        CtxUsbContext.CtxUsbDeviceParser.parseAndGetDeviceDescriptors(usbDevice,
                                usbDeviceConnection,
                                CtxUsbContext.CtxUsbDeviceParser.getCtxUsbDescriptorParserInstance());
                // Parse failure: the UI is reset, the service is told, the just-opened connection
                // is closed and a dialog is queued. Returning here skips the announce.
                if (usbDescriptorParser == null)
                {
                    if (UIHandler != null && context != null)
                    {
                        CtxManageUsbDevicesActivity finalActivity = (CtxManageUsbDevicesActivity) context;
                        UIHandler.post(finalActivity::removeUIConnectingProgressBarAndResetButtonState);
                    }
                    publishDescriptorsParsingFailedOnRedirectionToMonitorService(getCtxSessionInfo().getSessionId(),
                            ctxDeviceId);
                    CtxUsbContext.tryCloseConnection(usbDeviceConnection);
                    showAlertDialogSynchronized(applicationContext.getString(R.string.USB_ErrorTittle),
                            applicationContext.getString(R.string.UNABLE_TO_PARSE_DESCRIPTORS));
                    return;
                }
                announceUsbDeviceToServer(ctxDeviceId,
                        usbDevice,
                        usbDeviceConnection,
                        usbDescriptorParser);
                Logger2.info("CtxUsb",
                        "Device Id " + ctxDeviceId + " and Device " + usbDevice + " announced for engineSessionId " + engineSessionId);
                // On the UI handler thread, finds the adapter row by generated device id, marks it
                // ANNOUNCED and refreshes the list; a missing row is ignored.
                if (UIHandler != null)
                {
                    CtxManageUsbDevicesActivity finalActivity1 = activity;
                    UIHandler.post(() -> {
                                if (finalActivity1 != null)
                                {
                                    com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice ctxUsbDeviceFromAdapterList = finalActivity1
                                            .getUsbDeviceFromAdapterListByGeneratedDeviceId(
                                                    ctxDeviceId);
                                    if (ctxUsbDeviceFromAdapterList != null)
                                    {
                                        ctxUsbDeviceFromAdapterList.setDeviceState(USBRedirectState.ANNOUNCED);
                                        finalActivity1.getCtxUsbDeviceAdapter()
                                                .notifyDataSetChanged();
                                    }
                                }
                            }
                    );
                }
                // Sent last, after the announce command and the UI update have been issued.
                publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(getCtxSessionInfo().getSessionId(),
                        ctxDeviceId);

            }
            else
            {
                if (UIHandler != null && context != null)
                {
                    CtxManageUsbDevicesActivity finalActivity = (CtxManageUsbDevicesActivity) context;
                    UIHandler.post(finalActivity::removeUIConnectingProgressBarAndResetButtonState);
                }
                publishConnectionOpenFailedOnRedirectionToMonitorService(getCtxSessionInfo().getSessionId(),
                        ctxDeviceId);
                showAlertDialogSynchronized(applicationContext.getString(R.string.USB_ErrorTittle),
                        applicationContext.getString(R.string.NO_EXCLUSIVE_ACCESS_TO_DEVICE));
            }
        }
        else
        {
            // Missing driver: the UI reset runs directly on the current thread instead of being
            // posted, no dialog is shown, and the service is told.
            Logger2.warn("CtxUsb",
                    "usbVirtualDriver For Session is null Which is not possible ?");
            if (activity != null)
            {
                activity.removeUIConnectingProgressBarAndResetButtonState();
            }
            publishUSBVirtualDriverNullOnRedirectionToMonitorService(getCtxSessionInfo().getSessionId(),
                    ctxDeviceId);

        }
    }

    public void registerForUsbMonitoringEventsAsync (CtxUsbDevicesStateChangeListener listener,
            CtxUsbAnnounceResponseHandler announceResponseHandler)
    {
        // Each call builds a new binder that replaces the previous one. The listener is attached
        // before registration, so an event that arrives right after registration already finds it.
        executeAsync(() -> {
            setAnnounceResponseHandler(announceResponseHandler);
            monitorStateChangeEventBinder = new CtxClientMonitorStateChangeEventBinder();
            monitorStateChangeEventBinder
                    .setStateChangeInterface(new ICtxMonitorUsbDeviceStateChangeInterface.Stub()
                    {
                        @Override
                        public void usbDevicesStateChanged (CtxUsbDeviceEventInfo usbDeviceEventInfo)
                                throws RemoteException
                        {
                            // Dispatched under the state lock so listener updates are ordered with
                            // announce responses; events arriving after unregister are dropped.
                            executeAsync(() -> {
                                synchronized (MONITOR_CLIENT_STATE_UPDATE_OBJ)
                                {
                                    CtxClientMonitorStateChangeEventBinder binder = monitorStateChangeEventBinder;
                                    if (binder != null && binder.getStateChangeListener() != null)
                                    {
                                        binder.getStateChangeListener()
                                                .onUsbDeviceStateChanged(usbDeviceEventInfo);
                                    }
                                }
                            });

                        }
                    });
            monitorStateChangeEventBinder.setStateChangeListener(listener);
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.registerForUSBMonitoringEvents(monitorStateChangeEventBinder
                        .getStateChangeInterface(), getCtxSessionInfo().getSessionId());
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb", "CtxUsbMonitorClient :registerForUsbMonitoringEventsAsync() " + e);
                Logger2.warn("CtxUsb", "Unable to register for UsbMonitoringEvents from Service  ");
            }
        });
    }

    public void setAppContext (Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public void setAutoUSBRedirection (boolean isAutoUSBRedirectionEnabled)
    {
        this.isAutoUSBRedirectionEnabled = isAutoUSBRedirectionEnabled;
    }

    /**
     * Auto redirection jobs and alert dialogs both go to this executor. The default single thread
     * is what keeps them in order.
     */
    public void setAutoUsbExecutor (ExecutorService autoUsbExecutor)
    {
        this.autoUsbExecutor = autoUsbExecutor;
    }

    public void setCurrentUsbActivityInstance (AppCompatActivity activity)
    {
        this.ctxUsbActivityInstance = activity;
    }

    public void setIsBoundToService (AtomicBoolean isBoundToService)
    {
        this.isBoundToService = isBoundToService;
    }

    public void setServiceInterface (ICtxMonitorServiceInterface serviceInterface)
    {
        this.serviceInterface = serviceInterface;
    }

    public void setUsbExecutor (ExecutorService usbExecutor)
    {
        this.usbExecutor = usbExecutor;
    }

    /**
     * Each dialog job waits on this public lock after showing its dialog. The single auto USB
     * thread stays with that job until the object is notified or the thread is interrupted, and
     * only then does the next queued dialog or redirection start.
     */
    public final Object DIALOG_SYNC_OBJECT = new Object();

    public void showAlertDialogSynchronized (String errorTittle, String errorBody)
    {

        // Queued on autoUsbExecutor and not run on the caller's thread, so callers holding the
        // state lock are not blocked by the dialog.
        autoUsbExecutor.execute(new Runnable()
        {
            @Override
            public void run ()
            {
                CtxUsbContext.CitrixUsbUIFacade
                        .showAlertDialogSynchronized(errorTittle,
                                errorBody,
                                ctxSessionInfo.getSessionId());
                synchronized (DIALOG_SYNC_OBJECT)
                {
                    try
                    {
                        DIALOG_SYNC_OBJECT.wait();
                    }
                    catch (InterruptedException e)
                    {
                        Logger2.warn("CtxUsb", "Exception in showAlertDialogSynchronized " + e);
                    }
                }
            }
        });

    }

    /**
     * Under the state lock, reports device-gone to the server and then tells the service. It does
     * not bind first, and when the driver is missing it only logs, with neither the server nor the
     * service told.
     */
    public void stopUsbDeviceFromClientAsync (int ctxDeviceId)
    {
        executeAsync(() -> {
            synchronized (MONITOR_CLIENT_STATE_UPDATE_OBJ)
            {
                Logger2.info("CtxUsb", "stopUsbDeviceFromClientAsync  " + ctxDeviceId);
                if (getCtxSessionInfo().getUsbVirtualDriver() != null)
                {
                    notifyUsbDeviceGoneToServer(ctxDeviceId);
                    try
                    {
                        serviceInterface.publishDeviceStoppedAtClientToMonitorService(ctxDeviceId,
                                getCtxSessionInfo().getSessionId());
                    }
                    catch (Exception e)
                    {
                        Logger2.warn("CtxUsb", "Exception in calling Service Method in stopUsbDeviceFromClientAsync " + e);
                    }
                }
                else
                {
                    Logger2.warn("CtxUsb",
                            " USB virtual Driver Reference is NULL in stopUsbDeviceFromClientAsync client side safe Removal ");
                }

            }
        });
    }

    public void unRegisterUsbMonitoringEventsAsync ()
    {
        // The handler is cleared first, so announce responses still in flight skip their
        // callbacks. Service unregistration follows, and only then is the binder dropped under the
        // lock the dispatch task reads it under.
        executeAsync(() -> {
            setAnnounceResponseHandler(null);
            initializeBinderIfNeeded();
            try
            {
                serviceInterface.unRegisterForUSBMonitoringEvents(getCtxSessionInfo()
                        .getSessionId());
            }
            catch (Exception e)
            {
                Logger2.warn("CtxUsb", "CtxUsbMonitorClient :unRegisterUsbMonitoringEventsAsync() " + e);
                Logger2.warn("CtxUsb", "Unable to unregister for UsbMonitoringEvents from Service  ");
            }
            synchronized (MONITOR_CLIENT_STATE_UPDATE_OBJ)
            {
                // Needs an earlier registerForUsbMonitoringEventsAsync to have created the binder,
                // since it is used here without a null check.
                monitorStateChangeEventBinder.setStateChangeListener(null);
                monitorStateChangeEventBinder.setStateChangeInterface(null);
                monitorStateChangeEventBinder = null;
            }
        });

    }
}
