/*
 * Callback that receives one ranged beacon per call.
 */
package beacon;

import org.altbeacon.beacon.Beacon;

public interface BeaconListener {
    public void onBeacon(Beacon b);
}
