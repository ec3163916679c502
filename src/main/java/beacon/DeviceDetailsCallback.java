/*
 * Callback for the outcome of a device details fetch, with its parsed server info.
 */
package beacon;

import com.pelvaro.client.pasdk.beacon.ServerInfo;

public interface DeviceDetailsCallback {
    public void onDeviceDetails(boolean success, ServerInfo info);
}
