/*
 * Builds a SensorPermissionController for a session and registers it in the session's registry.
 * initSensVC is the entry point. It reads the property flag for the session profile and the
 * property value, creates the controller, stores it under registry key 2, and then gives it the
 * session. Until initSensVC runs, the controller field stays null.
 */
package com.pelvaro.client.module.vd.sens;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.hdx.client.gui.SensorPermissionController;
import com.pelvaro.hdx.client.session.Session;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import properties.SessionProperty;

public class SensVCInitializer {
    private Handler mHandler;
    /**
     * Stays null until initSensVC runs, so getSensVcCallbackHost returns null before then.
     */
    private SensorPermissionController mSensVcCallbackHost = null;
    private SessionProperty mSessionProperty;

    public SensVCInitializer(Handler handler, SessionProperty sessionProperty) {
        this.mHandler = handler;
        this.mSessionProperty = sessionProperty;
    }

    private void initSensVCCallbackHost(Context context, boolean isLPMPropertyEnabled, String propertyValue, String appName) {
        // Falls back to the default name when the session property has no value
        String appNameFlag = propertyValue == null ? appName : propertyValue;
        this.mSensVcCallbackHost = new SensorPermissionController(context, this.mHandler, isLPMPropertyEnabled, appNameFlag);
    }

    void registerCallbackHost(Session session) {
        // Must run after the controller has been created, otherwise key 2 is set to null.
        session.getRegistry().setInstance(2, this.mSensVcCallbackHost);
    }

    public SensorPermissionController getSensVcCallbackHost() {
        return this.mSensVcCallbackHost;
    }

    public void initSensVC(Context context, Session session) {
        // The default app name string is resolved on every call, even when the property value will
        // replace it.
        initSensVCCallbackHost(context, this.mSessionProperty.isPropertyEnabled(session.getConfig().getProfile()), this.mSessionProperty.getPropertyValue(), context.getText(R.string.defaultAppName).toString());
        registerCallbackHost(session);
        this.mSensVcCallbackHost.setSession(session);
    }
}
