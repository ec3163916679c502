/*
 * Android service that hosts a CtxUsbServiceMonitor. onCreate sets the monitor up with this
 * service, onBind hands clients the monitor's binder, and onDestroy tears the monitor down and
 * then ends the whole process.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.logging2.Logger2;

public class CtxUsbMonitorService extends Service {

    private Handler handler;

    /**
     * Volatile so a monitor replaced through setServiceMonitor is seen by the lifecycle callbacks;
     * a replacement made after onCreate has not been set up by this service.
     */
    private volatile CtxUsbServiceMonitor serviceMonitor = new CtxUsbServiceMonitor();

    public CtxUsbServiceMonitor getServiceMonitor() {
        return serviceMonitor;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return serviceMonitor.getUsbMonitorServiceInterface();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(Looper.getMainLooper());
        serviceMonitor.setupUsbServiceMonitor(this);
    }

    @Override
    public void onDestroy()
    {

        Logger2.info("CtxUsb", "Destroying Monitoring Service.....");

        serviceMonitor.destroyUsbServiceMonitor();
        super.onDestroy();
        // Runs last because killing this process also stops everything else in it, so the monitor
        // teardown and super.onDestroy must finish first.
        android.os.Process.killProcess(android.os.Process.myPid());


    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    public void setServiceMonitor(CtxUsbServiceMonitor serviceMonitor) {
        this.serviceMonitor = serviceMonitor;
    }
}
