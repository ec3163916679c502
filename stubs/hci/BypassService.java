/*
 * Stand-in (stubs/) for the Samsung device SDK's system key bypass service (see PreferenceAccess):
 * it lets an app receive the system keys. Only a connected PreferenceAccess hands one out, which
 * never happens here.
 */
package hci;

import android.content.ComponentName;
import android.content.pm.PackageManager;

public class BypassService {
    BypassService() {
    }

    /** Turns the bypass on or off for the component; fails as no device service is behind it. */
    public void apply(ComponentName component, boolean on) throws PackageManager.NameNotFoundException {
        throw new IllegalStateException("No Samsung system key service on this device");
    }
}
