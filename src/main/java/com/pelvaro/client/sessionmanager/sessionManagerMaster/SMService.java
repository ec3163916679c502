package com.pelvaro.client.sessionmanager.sessionManagerMaster;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.logging2.Logger2;
import sessionapi.TouchInputController;
import sessionservice.SessionManager;

public class SMService extends Service implements TouchInputController {
    private static String logTag = "RemoteService";

    @Override
    public void onStopped() {
        Logger2.info(logTag, "SErvice killed");
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.info(logTag, "bind smClientId:" + getSmClientId(intent));
        Bundle extras = intent.getExtras();
        // Every bind returns a new binder built with the same arguments; the extras are read but
        // not used.
        return SessionManagerCore.getBinder(null);
    }

    @Override
    public void onCreate() {
        SessionManager manager = SessionManager.getInstance();
        Application application = getApplication();
        manager.setApplication(application);
        manager.init(getApplicationContext());
        manager.getSessionMaster().addStopListener(this);
    }

    @Override
    public void onDestroy() {
        Logger2.info(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logger2.info(logTag, "onRebind service smClientId:" + getSmClientId(intent));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.info(logTag, "onStartCommand startId= " + startId + "flags=" + flags + "smClientId:" + getSmClientId(intent));
        // Not sticky: after the process is killed the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Logger2.info(logTag, "onUnbind smClientId:" + getSmClientId(intent));
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    /**
     * Returns -1 when the intent has no extras, and 0 when the extras lack the key.
     */
    private long getSmClientId(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return extras.getLong("SMCLIENTID");
        }
        return -1;
    }
}
