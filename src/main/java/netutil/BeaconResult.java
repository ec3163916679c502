package netutil;

import com.pelvaro.auth.BeaconInfo;

/**
 * What a beacon lookup found: the beacon, the HTTP status, a redirect, or the failure.
 */
public class BeaconResult {
    public BeaconInfo beacon;
    public int statusCode;
    public String redirectUrl;
    public boolean success;
    public Exception exception;
}
