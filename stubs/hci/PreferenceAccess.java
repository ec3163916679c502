/*
 * Stand-in (stubs/) for the Samsung device SDK's preference access service (HCI), which only
 * Samsung devices carry and no registry serves. There is no such service here: connect fails as
 * it does on a device without it, so the app's SamsungHciHelper reports the service missing and
 * SystemKeyBypass does nothing.
 */
package hci;

import android.content.Context;

public class PreferenceAccess {
    /** Binds to the device's service; throws IllegalStateException where there is none. */
    public void connect(Context context) {
        throw new IllegalStateException("No Samsung preference access service on this device");
    }

    /** Whether the connected service supports the option; IllegalStateException before connect. */
    public boolean isSupported(int option) {
        throw new IllegalStateException("Not connected");
    }

    /** The system key bypass service of the connected device; IllegalStateException before connect. */
    public BypassService getService() {
        throw new IllegalStateException("Not connected");
    }
}
