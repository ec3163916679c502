/*
 * Decides how a store should be reached: directly, through its preferred gateway, or not yet
 * (null). It also reports whether a fresh network-location check may have changed that answer.
 * resolveRoute first honours a gateway URL from EnvironmentConfig, then a route fixed by
 * configuration and VPN state, and only then asks the per-store NetworkLocationService kept in the
 * NetworkLocationCache. canRoute runs the same fixed-route check and, when none applies, refreshes
 * that store's location service, so later resolveRoute calls see the new state.
 */
package com.pelvaro.auth.impl;

import app.auth2.CancelToken;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.EnvironmentConfig;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;
import com.pelvaro.auth.impl.network.NetworkLocation;
import com.pelvaro.auth.impl.network.NetworkLocationService;
import location.LocationDependencies;

public class ConnectivitySupportImpl implements StoreRouter {
    private final AuthEnvironment authDependencies;
    /**
     * Built once in the constructor and handed the store configuration on each lookup, so location
     * state refreshed by canRoute is what resolveRoute later reads.
     */
    private final NetworkLocationCache networkLocationManager;

    public ConnectivitySupportImpl(AuthEnvironment authManDependencies, LocationDependencies locationDependencies) {
        // The environment is required because isVpnConnectedToPreferredGateway reads its gateways
        // on every roaming lookup; locationDependencies is passed on without a check.
        if (authManDependencies == null) {
            throw new RuntimeException("ConnectivitySupportImpl cosntructed with null AuthManDependencies");
        }

        this.authDependencies = authManDependencies;
        this.networkLocationManager = new NetworkLocationCache(locationDependencies);
    }

    /**
     * Returns true at the first beacon of type Internal; an empty array gives false.
     */
    private static boolean hasInternalBeacon(StoreConfiguration storeConfiguration) {
        BeaconInfo[] beacons = storeConfiguration.getBeacons();
        for (BeaconInfo beacon : beacons) {
            if (beacon.getBeaconType() == BeaconInfo.BeaconType.Internal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a route that needs no location check, or null when the location service must decide.
     * A store with no preferred gateway is direct before its route option is even read. For
     * Roaming, a VPN connected to the preferred gateway gives the gateway route, and so does a
     * store with no Internal beacon, because there is nothing to check location against. Only a
     * roaming store that has an internal beacon and no matching VPN returns null.
     */
    private Route getFixedRoute(StoreConfiguration storeConfiguration) throws AuthManException {
        GatewayInfo preferredGateway = storeConfiguration.getPreferredGateway();
        if (preferredGateway == null) {
            AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute no gateways returning Direct route");
            return Route.direct();
        }
        StoreConfiguration.RouteOption routeOption = storeConfiguration.getRouteOption();

        switch (routeOption) {
            case FixedDirect:
                AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute StoreConfiguration is FixedDirect returning Direct route");
                return Route.direct();
            case FixedViaGateway:
                AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute StoreConfiguration is FixedViaGateway returning Gateway route");
                return Route.forGatewayInfo(preferredGateway);
            case Roaming:
                if (isVpnConnectedToPreferredGateway(storeConfiguration)) {
                    AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute VPN is connected to Store gateway so returning Gateway route");
                    return Route.forGatewayInfo(preferredGateway);
                }
                if(!hasInternalBeacon(storeConfiguration)) {
                    AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute Store has no internal beacons so connectivity check not possible. Returning Gateway route");
                    return Route.forGatewayInfo(preferredGateway);
                }

                AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute The route is not fixed. Returning null");
                return null;
        }

        // Reached only for an enum value no case handles; a null routeOption fails at the switch
        // itself with a NullPointerException.
        throw AuthManException.systemError("Got an unknown RouteOption enum! : " + routeOption.toString());
    }

    /**
     * Maps the current location to a route: Inside gives direct, Outside gives the preferred
     * gateway, and Unknown or PayWall give null. Reached from resolveRoute only when getFixedRoute
     * returned null, so the preferred gateway is non-null there.
     */
    private Route getRouteForResourceFromLocationManager(StoreConfiguration storeConfiguration) throws TemporaryFailureException, AuthManException {
        GatewayInfo preferredGateway = storeConfiguration.getPreferredGateway();

        NetworkLocationService locationManager = networkLocationManager.getOrCreateLocationManager(storeConfiguration);
        NetworkLocation locationState = locationManager.getCurrentLocation();

        switch (locationState) {
            case Inside: {
                AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Inside returning Direct route");
                return Route.direct();
            }
            case Outside: {
                AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Outside returning Gateway route");
                return Route.forGatewayInfo(preferredGateway);
            }
            case Unknown: {
                AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Unknown returning null");
                return null;
            }
            case PayWall: {
                AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is PayWall returning null");
                return null;
            }
            case Found: {
                throw AuthManException.systemError("The NetworkLocation.Found enum was returned from NetworkLocationManager. That internal state should never get exposed!");
            }

            default:
                throw AuthManException.systemError("Unknown NetworkLocation type: " + locationState.name());
        }
    }

    /**
     * Matches the preferred gateway against each connected gateway by logon point; a null
     * preferred gateway or a null list gives false.
     */
    private boolean isVpnConnectedToPreferredGateway(StoreConfiguration storeConfiguration) throws AuthManException {
        GatewayInfo[] connectedGateways = authDependencies.getGateways();
        GatewayInfo primaryGateway = storeConfiguration.getPreferredGateway();

        if(primaryGateway != null && connectedGateways != null) {
            for (GatewayInfo connectedGateway : connectedGateways) {
                if (primaryGateway.isSameLogonPoint(connectedGateway)) {
                    AuthUtils.logFormattedInfo("ConnectivitySupportImpl::isVPNConnectedToPreferredGateway  Store '%s' has VPN connected preferred gateway '%s'",storeConfiguration.getStoreId(), primaryGateway.getLogonPointUrl().toString());
                    return true;
                }
            }
        }
        AuthUtils.logFormattedInfo("ConnectivitySupportImpl::isVPNConnectedToPreferredGateway Store '%s' The preferred gateway is not VPN connected",storeConfiguration.getStoreId());
        return false;
    }

    /**
     * Returns true only when the refresh changed the location and the new value is Inside or
     * Outside, the two states that yield a route. Example: Unknown then Outside gives true;
     * Outside then Unknown, or Inside then Inside, gives false.
     */
    private boolean legacyUpdateLocationForStore(StoreConfiguration storeConfiguration, CancelToken cancelToken) throws AuthManException {
        throwIfCancelled(cancelToken);
        
        NetworkLocationService locationManager = networkLocationManager.getOrCreateLocationManager(storeConfiguration);
        NetworkLocation oldNetworkLocation = locationManager.getLocation();
        AuthUtils.logTrace("ConnectivitySupportImpl::legacyUpdateLocationForStore oldNetworkLocation is " + oldNetworkLocation.name());

        AuthUtils.logTrace("ConnectivitySupportImpl::legacyUpdateLocationForStore calling locationManager.doNetworkLocationCheck.");
        locationManager.refresh(cancelToken);
        AuthUtils.logTrace("ConnectivitySupportImpl::legacyUpdateLocationForStore finished locationManager.doNetworkLocationCheck call.");

        NetworkLocation newLocation = locationManager.getLocation();
        AuthUtils.logTrace("ConnectivitySupportImpl::legacyUpdateLocationForStore newLocation is " + newLocation.name());

        boolean potentiallyChangedRoute = (oldNetworkLocation != newLocation) && (newLocation == NetworkLocation.Inside || newLocation == NetworkLocation.Outside);
        // A cancel raised during the refresh throws here instead of returning, although the
        // location service has already been refreshed.
        throwIfCancelled(cancelToken);

        return potentiallyChangedRoute;
    }

    /**
     * A null token means the caller cannot cancel.
     */
    private static void throwIfCancelled(CancelToken cancelToken) throws CancelledByUserException {
        if (cancelToken != null && cancelToken.isCancelled()) {
            AuthUtils.logTrace("ConnectivitySupportImpl::throwIfCancelled cancelling due to caller cancel notification.");
            throw AuthManException.cancelledByUser("");
        }
    }

    /**
     * Returns false when the route is fixed, since a location refresh could not change it.
     * Otherwise it refreshes and returns whether the route may have changed. Unlike resolveRoute,
     * it does not consult the EnvironmentConfig gateway URL.
     */
    @Override
    public boolean canRoute(StoreConfiguration storeConfiguration, CancelToken cancelToken) throws AuthManException {
        AuthUtils.logFormattedInfo("ConnectivitySupportImpl::updateLocationForStore starts for store %s",storeConfiguration.getStoreId());
        throwIfCancelled(cancelToken);

        Route fixedRoute = getFixedRoute(storeConfiguration);
        if (fixedRoute != null) {
            AuthUtils.logFormattedInfo("ConnectivitySupportImpl::updateLocationForStore returning false. Fixed route: %s", fixedRoute.getConnectivity().name());
            return false;
        }

        boolean value = legacyUpdateLocationForStore(storeConfiguration, cancelToken);
        AuthUtils.logTrace("ConnectivitySupportImpl::updateLocationForStore returning value: " + Boolean.toString(value));
        return value;
    }

    @Override
    public void reset() {
        networkLocationManager.refreshAll();
    }

    /**
     * A null configuration gives null. The environment gateway URL overrides everything, then a
     * fixed route applies, then the location service decides. A null result from the last step
     * means the location is Unknown or PayWall.
     */
    @Override
    public Route resolveRoute(StoreConfiguration storeConfiguration) throws AuthManException {
        if(storeConfiguration == null) {
            AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResource was passed a null StoreConfiguration!");
            return null;
        }
        AuthUtils.logFormattedInfo("ConnectivitySupportImpl::getRouteForResource starts for store %s",storeConfiguration.getStoreId());

        if (EnvironmentConfig.hasGatewayUrl()) {
            // Built from EnvironmentConfig alone, so the store's own gateway settings play no part
            // when a gateway URL is configured.
            Gateway gateway = Gateway.create(new GatewayInfo(new AMUrl(EnvironmentConfig.getGatewayUrl()), EnvironmentConfig.getAuthType()));
            Route route = Route.forGateway(gateway);
            AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResource forceX1AuthViaGateway route is: %s" + route);
            return route;
        }

        Route fixedRoute = getFixedRoute(storeConfiguration);
        if (fixedRoute != null) {

            AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResource route is from configuration / state: " + fixedRoute.toString());
            return fixedRoute;
        }

        Route route = getRouteForResourceFromLocationManager(storeConfiguration);

        AuthUtils.logFormattedInfo("ConnectivitySupportImpl::getRouteForResource route is: %s", route);
        return route;
    }
}
