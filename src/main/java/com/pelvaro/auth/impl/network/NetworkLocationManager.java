package com.pelvaro.auth.impl.network;

import android.content.Context;

import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.exceptions.AuthManException;

import app.auth2.CancelToken;
import netutil.PreferenceAccess;

import java.util.ArrayList;

public class NetworkLocationManager implements NetworkLocationService {

    private AuthEnvironment dependencies;
    private NetworkLocation location = NetworkLocation.Unknown;
    /**
     * -1 means no location has been stored yet, so getCurrentLocation returns the cached value
     * unchecked.
     */
    private int networkId = -1;//Initial Network Id is set as -1.
    private Context context;

    private ArrayList<BeaconInfo> internalBeacons = new ArrayList<BeaconInfo>();
    private ArrayList<BeaconInfo> externalBeacons = new ArrayList<BeaconInfo>();

    public NetworkLocationManager(Context allContext, AuthEnvironment deps) {

        if (deps == null) throw new RuntimeException("NetworkLocationManager constructed with null AuthManDependencies");

        dependencies = deps;
        context = allContext;
    }

    /**
     * NetworkLocationManager needs to reset the current location to
     * NetworkLocation.Unknown whenever there is a change in the network.
     *
     * @return: NetworkLocation Unknown for network change otherwise return current location.
     */

    @Override
    public synchronized NetworkLocation getCurrentLocation() {
        // A different network id than the one recorded by setLocation means the network changed,
        // so the cached value is reported as Unknown.
        return (networkId == -1 || networkId == PreferenceAccess.getNetworkId(context)) ?
                location : NetworkLocation.Unknown;
    }
    @Override
    public synchronized void reset() {
        // Synchronized, like the getters and setLocation.
        location = NetworkLocation.Unknown;
        networkId = -1;
    }
    /**
     * Get the current cached location.
     *
     * @return Current cached location
     */
    @Override
    public synchronized NetworkLocation getLocation() {
        return location;
    }

    @Override
    public void refresh(CancelToken cancelToken) throws AuthManException {

        // 5000 and 10000 ms are the internal and external per-lookup timeouts; a fresh discovery
        // object is needed because each one shuts down its pool.
        NetworkLocation updatedLocation = NetworkLocation.Unknown;

        // if network is disabled, the use's network location is always outside
        if (PreferenceAccess.isNetworkDisabled(context)) {
            updatedLocation = NetworkLocation.Outside;
        } else {

            NetworkLocationDiscovery nld = new NetworkLocationDiscovery();
            updatedLocation = nld.getLocation(context, dependencies, cancelToken,
                    internalBeacons, 5000, externalBeacons, 10000);

        }
        // Unknown never overwrites a previously known location.
        if (updatedLocation != NetworkLocation.Unknown) {
            setLocation(updatedLocation);
        }
    }

    @Override
    public void addBeacons(BeaconInfo[] beacons) {
        for (BeaconInfo beaconInfo : beacons) {
            // Any type other than Internal is treated as external.
            if (beaconInfo.getBeaconType() == BeaconInfo.BeaconType.Internal)
                internalBeacons.add(beaconInfo);
            else
                externalBeacons.add(beaconInfo);
        }
    }

    public synchronized void setLocation(NetworkLocation location) {
        this.location = location;
        this.networkId = PreferenceAccess.getNetworkId(context);
    }
}
