/*
 * Contract for a cached network location: add beacons, refresh to re-probe, read the cached or
 * network-checked value, or reset it.
 */
package com.pelvaro.auth.impl.network;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.exceptions.AuthManException;

import app.auth2.CancelToken;

public interface NetworkLocationService
{

    /**
     * @return Network location object
     */
    NetworkLocation getCurrentLocation();

    void reset();

    NetworkLocation getLocation();

    void refresh(CancelToken cancelToken) throws AuthManException;

    void addBeacons(BeaconInfo[] beacons);
}
