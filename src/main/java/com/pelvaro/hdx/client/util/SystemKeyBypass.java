/*
 * Switches a system-key bypass on and off for one component through the BypassService taken from a
 * PreferenceAccess. The constructor gets the service only when SamsungHciHelper.isEnabled reports
 * option 1 as supported; without a service, setBypass does nothing. acquire and release call apply
 * only when enabled actually flips. Any failure from apply is logged and dropped.
 */
package com.pelvaro.hdx.client.util;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import hci.BypassService;
import hci.PreferenceAccess;

import app.logging2.Logger2;

public class SystemKeyBypass {
    private final BypassService bypassService;
    private final ComponentName componentName;
    /**
     * Holds the last requested state even if apply failed, so a repeated acquire or release does
     * nothing.
     */
    private boolean enabled;

    public SystemKeyBypass(final PreferenceAccess pa, final ComponentName componentName_) {
        componentName= componentName_;
        // It is acceptible to use SystemKeyBypass with a null PreferenceAccess object, it just won't do anything
        boolean isBypassupported= (pa != null) && SamsungHciHelper.isEnabled(pa, 1);
        // If this doesn't work then the call to bypassService.apply will be a no-op
        bypassService= isBypassupported ? pa.getService() : null;
        enabled = false;
    }

    private void setBypass(final boolean is_On) {
        if (bypassService != null) {
            try {
                bypassService.apply(componentName, is_On);
            } catch (final IllegalStateException ise) {
                Logger2.log("SystemKeyByPass", Logger2.stackTraceOf(ise));
            } catch (final IllegalArgumentException iae) {
                Logger2.log("SystemKeyByPass", Logger2.stackTraceOf(iae));
            } catch (final PackageManager.NameNotFoundException e) {
                Logger2.log("SystemKeyByPass", Logger2.stackTraceOf(e));
            }
        }
    }

    public void release() {
        if (enabled) {
            enabled= false;
            setBypass(false);
        }
    }

    public void acquire() {
        if (!enabled) {
            enabled= true;
            setBypass(true);
        }
    }
}
