/*
 * Wraps a bound partner service, reached through an IVCService binder, as a VirtualDriver. Session
 * calls (initialize, driverStart, addInitResponseData, driverShutdown) are forwarded to the
 * binder, bytes read from the virtual channel stream in processCommand are pushed to the service,
 * and the IVCCallback stub writes bytes the service returns into the same stream. A shared
 * m_bServiceUnavailable flag, set when a remote call fails, makes later calls return early or
 * discard data. On a DeadObjectException the driver rebinds by component, waits up to 2 s for the
 * new connection to reinitialize and restart, then resends the data. setContext must be called
 * first, or rebinding and error toasts are skipped.
 */
package com.pelvaro.client.module.vd.vcsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.OffsetPatchStream;
import com.pelvaro.ivcsdk.IVCCallback;
import com.pelvaro.ivcsdk.IVCService;

import app.android.AndroidUtil;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public final class PartnerVirtualDriver extends VirtualDriver
{
    private final LogHelper.Logger logger;
    /**
     * Not final because a successful rebind replaces it with the new service's binder.
     */
    private IVCService serviceBinder;
    private final ComponentName serviceComponentName;
    private final String displayName;

    //used to re-bind the service when icaDataArrival gets a DeadObjectException
    private Context m_ReceiverViewContext;
    /**
     * Connection made by the latest rebind, kept so driverShutdown can unbind it; it is cleared
     * when that same connection disconnects.
     */
    private ServiceConnection m_RestoredConnection;
    /**
     * Built on the context's main looper so error toasts run there, whatever thread reports the
     * failure.
     */
    private Handler m_UiHandler;

    /**
     * Set true on remote failures; only a successful rebind clears it back to false.
     */
    private boolean m_bServiceUnavailable = false;

    public PartnerVirtualDriver(IVCService service, ComponentName componentName,
        VirtualDriverParameters parameters,
        LogHelper.Logger logger)
    {
        super(parameters);

        this.serviceBinder = service;
        this.serviceComponentName = componentName;
        this.logger = logger;
        // Cached from the parameters for error messages and exception text.
        this.displayName = parameters.displayName;
    }

    /**
     * Binds the same component again with a new connection; the result arrives later in
     * onServiceConnected. With no context it binds nothing, so a caller in waitForReBind simply
     * runs out its timeout.
     */
    private void reBindService()
    {
        logger.log("reBindService.in");

        if (m_ReceiverViewContext == null)
        {
            return;
        }

        m_RestoredConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                logger.log("onServiceConnected.in");

                // If the flag is already false there is nothing to restore, so the new binder is
                // not adopted.
                if (!m_bServiceUnavailable)
                {
                    logger.log("onServiceConnected. service is available. Return here.");
                    return;
                }

                // The new binder replaces the old one before it is checked, so a failed canLoad or
                // initializeDriver leaves it in place while the flag stays true.
                serviceBinder = IVCService.Stub.asInterface(service);
                try
                {
                    if (!serviceBinder.canLoad() || !serviceBinder.initializeDriver())
                    {
                        return;
                    }

                    // Restarts with the same callback stub, then clears the flag and notifies
                    // under the lock so waitForReBind wakes before its deadline.
                    serviceBinder.driverStart(callback);
                    synchronized (m_rebindLock)
                    {
                        m_bServiceUnavailable = false;
                        m_rebindLock.notify();
                    }
                }
                catch (RemoteException re)
                {
                    logger.log("reBindService.RemoteException");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                logger.log("reBindService.onServiceDisconnected");

                m_ReceiverViewContext.unbindService(this);
                // Clears the field only if it still points at this connection, so a newer rebind's
                // connection is kept.
                if (m_RestoredConnection == this)
                {
                    m_RestoredConnection = null;
                }
            }
        };

        // Targets the saved component directly; no action is set here.
        Intent intent = new Intent();
        intent.setComponent(serviceComponentName);
        m_ReceiverViewContext.bindService(intent, m_RestoredConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Second and last delivery attempt after a rebind; a failure flags the service, shows the
     * error and rethrows to processCommand's caller.
     */
    private void reSendData(byte[] data) throws Exception
    {
        try
        {
            logger.log("reSendData.in");
            serviceBinder.icaDataArrival(data);

            logger.log("reSendData.data is sent to service.size=" + data.length);
        }
        catch (RemoteException re)
        {
            logger.log("reSendData.RemoteException");
            showErrorMessage();
            m_bServiceUnavailable = true;
            throw re;
        }
    }

    private void showErrorMessage()
    {
        // Skipped silently until setContext has supplied both a context and a handler.
        if (m_ReceiverViewContext != null && m_UiHandler != null)
        {
            String sErrorMsg = String.format(m_ReceiverViewContext.getString(R.string.partnerDriverError), displayName);

            final String message = sErrorMsg;
            m_UiHandler.post(() -> AndroidUtil.makeToastWithText(m_ReceiverViewContext, message, Toast.LENGTH_SHORT, getSessionInfo().isTouchEnabled()).show());
        }
    }

    /**
     * Unbinds only the rebind connection; the connection from the first bind is not touched here.
     */
    private void unBindRestoredConnection()
    {
        logger.log("unBindRestoredConnection.in");

        if (m_RestoredConnection != null)
        {
            //ServiceDisconnected will be called
            logger.log("unBindRestoredConnection.unbindService");

            m_ReceiverViewContext.unbindService(m_RestoredConnection);
            m_RestoredConnection = null;
        }
    }

    /**
     * Starts a rebind, then blocks on m_rebindLock until the flag clears or ms pass on the uptime
     * clock. Example: ms=2000 at t=10000 gives a deadline of 12000; an early wake at 10500 waits
     * again for 1500. The flag is checked before each wait, so a notify sent before waiting starts
     * is not lost. An interrupt is logged and the loop keeps waiting until the deadline.
     */
    private void waitForReBind(long ms)
    {
        logger.log("waitForReBind.in");

        reBindService();

        synchronized (m_rebindLock)
        {
            long timeout = SystemClock.uptimeMillis() + ms;

            while (m_bServiceUnavailable && SystemClock.uptimeMillis() < timeout)
            {
                try
                {
                    long remaining = timeout - SystemClock.uptimeMillis();
                    if (remaining <= 0)
                    {
                        break;
                    }
                    m_rebindLock.wait(remaining);
                }
                catch (InterruptedException e)
                {
                    logger.log("waitForReBind.InterruptedException");
                }
            }

            if (m_bServiceUnavailable)
            {
                logger.log("waitForReBind.time out");
            }
        }
    }

    @Override
    public void addInitResponseData(OffsetPatchStream os)
    {
        // Writes nothing while the service is unavailable.
        if (m_bServiceUnavailable)
        {
            logger.log("addInitResponseData.service unavailable. Return.");
            return;
        }

        try
        {
            final byte[] data = serviceBinder.getDriverInfo();

            logger.log("addInitResponseData.get driver info size=" + data.length);
            os.write(data, 0, data.length);
        }
        catch (RemoteException re)
        {
            logger.log("addInitResponseData.RemoteException");
            // The failure is absorbed: the init response just lacks this driver's data.
            m_bServiceUnavailable = true;
        }
    }

    /**
     * Set by confirmShutdown on the service's call and read by driverShutdown, both under
     * m_shutdownConfirmLock.
     */
    private boolean m_bShutdownConfirmed = false;
    private final Object m_shutdownConfirmLock = new Object();
    private final Object m_rebindLock = new Object();
    /**
     * Passed to the service in driverStart and again after a rebind; the service calls it over the
     * binder.
     */
    private final IVCCallback.Stub callback = new IVCCallback.Stub()
    {
        @Override
        public synchronized void sendData(byte[] icaData, int offset, int length)
        {
            // A null stream or an unavailable service makes incoming data be dropped rather than
            // written.
            if (vStream == null)
            {
                // the virtual channel has been shut down
                logger.log("virtual channel has been shutdown. Data will be ignored. length="+length);
                return;
            }

            if (m_bServiceUnavailable)
            {
                logger.log("service is unavailable. Data will be ignored. length="+length);
                return;
            }

            logger.log("sendData.size="+icaData.length+";offset="+offset+";length="+length);
            vStream.writeBytes(icaData, offset, length);
        }

        @Override
        public void confirmShutdown()
        {
            logger.log("confirmShutdown.in");
            synchronized (m_shutdownConfirmLock)
            {
                m_bShutdownConfirmed = true;
                m_shutdownConfirmLock.notify();
            }
        }
    };

    /**
     * Asks the service to shut down, waits at most 200 ms for confirmShutdown, then unbinds any
     * rebind connection. On a RemoteException or interrupt that unbind is skipped.
     */
    @Override
    public void driverShutdown()
    {
        if (m_bServiceUnavailable)
        {
            logger.log("driverShutdown.service unavailable. Return.");
            unBindRestoredConnection();
            return;
        }

        try
        {
            logger.log("driverShutdown.in");
            this.serviceBinder.driverShutdown();

            //wait for the callback to confirm the shutdown
            synchronized (m_shutdownConfirmLock)
            {
                long timeout = SystemClock.uptimeMillis() + 200;

                while (!m_bShutdownConfirmed)
                {
                    logger.log("driverShutdown.entry the loop.");

                    //only wait 200ms
                    m_shutdownConfirmLock.wait(Math.max(1, timeout - SystemClock.uptimeMillis()));

                    if (SystemClock.uptimeMillis() >= timeout)
                    {
                        logger.log("driverShutdown.shutdown confirming time out.");
                        break;
                    }
                }
            }

            unBindRestoredConnection();

            logger.log("driverShutdown.out");

        }
        catch (RemoteException re)
        {
            logger.log("driverShutdown.RemoteException");
        }
        catch (InterruptedException ie)
        {
            logger.log("driverShutdown.InterruptedException");
        }
    }

    @Override
    public void driverStart()
    {
        logger.log("driverStart.in");

        if (m_bServiceUnavailable)
        {
            logger.log("driverStart.service unavailable. Return.");
            return;
        }

        try
        {
            this.serviceBinder.driverStart(this.callback);
        }
        catch (RemoteException re)
        {
            logger.log("driverStart.RemoteException");
            m_bServiceUnavailable = true;
            showErrorMessage();
        }
    }

    @Override
    public void initialize(PropertySource icaProfile) throws ModuleException
    {
        logger.log("initialize.in");

        if (m_bServiceUnavailable)
        {
            logger.log("initialize.service unavailable. Return.");
            return;
        }

        try
        {
            if (!this.serviceBinder.initializeDriver())
            {
                logger.log("initialize.initialize failure!");
                throw new VirtualDriverException(new Exception(this.displayName + " initialize failure!"), this);
            }
        }
        catch (RemoteException re)
        {
            logger.log("initialize.RemoteException");
            m_bServiceUnavailable = true;
            throw new VirtualDriverException(re, this);
        }
    }

    @Override
    public final void processCommand() throws Exception
    {
        logger.log("processCommand.in");

        byte readByte  = vStream.readByte();

        logger.log("processCommand.there's data available.");
        int availableSize = vStream.available();
        logger.log("processCommand.available data size="+(availableSize+1));

        byte[] result = new byte[availableSize+1];
        result[0]=readByte;

        vStream.readBytes(result, 1, availableSize);
        logger.log("processCommand.read data size="+result.length);

        if (m_bServiceUnavailable)
        {
            logger.log("processCommand.service unavailable. Discard data");
            return;
        }

        try
        {
            serviceBinder.icaDataArrival(result);
            logger.log("processCommand.data is sent to service.size=" + result.length);
        }
        catch (DeadObjectException doe)
        {
            /*
             * Try to re-bind the service and re-send the data if the re-bind succeeds within 2s.
             */
            logger.log("processCommand.DeadObjectException");

            // Set before waiting so onServiceConnected accepts the new connection and the wait
            // loop has a condition to clear.
            m_bServiceUnavailable = true;
            waitForReBind(2000);

            if (m_bServiceUnavailable)
            {
                logger.log("processCommand.icaDataArrival.DeadObjectException.Service could not be re-bind.");
                showErrorMessage();
                throw doe;
            }
            else
            {
                reSendData(result);
            }
        }
        catch (RemoteException re)
        {
            logger.log("processCommand.icaDataArrival.RemoteException");
            // Other remote failures do not try a rebind; the service stays flagged and the
            // exception goes to the caller.
            m_bServiceUnavailable = true;
            showErrorMessage();
            throw re;
        }
    }

    public void setContext(Context context)
    {
        m_ReceiverViewContext = context;
        if (m_ReceiverViewContext != null)
        {
            m_UiHandler = new Handler(m_ReceiverViewContext.getMainLooper());
        }
    }
}
