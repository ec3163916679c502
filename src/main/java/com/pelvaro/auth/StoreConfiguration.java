package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.impl.AuthUtils;

import java.util.Arrays;

/**
 * Contains the configuration details for an XenApp Store.
 * Instances of this class are immutable.
 */
public final class StoreConfiguration {
    /**
     * Creates a StoreConfiguration from the given parameters.
     * @param storeId  the preANS id of the store.
     * @param debugName optional name to use in traces (e.g. 'Mobile Store').
     * @param gateways the gateways serving this store
     * @param preferredGateway the gateway to use for FixedViaGateway routing
     * @param routeOption the type of AG routing to use
     * @param beacons the store's beacons, if specified
     * @throws BadArgumentException if the required arguments are not supplied or are
     * 			inconsistent with each other.
     */
    public StoreConfiguration(String storeId,
                              String debugName,
                              GatewayInfo[] gateways,
                              GatewayInfo preferredGateway,
                              RouteOption routeOption,
                              BeaconInfo[] beacons,
                              AMUrl primary,
                              AMUrl secondary) throws BadArgumentException {
        // Validation runs before any field is assigned that could be observed, so a failing
        // argument never yields a partly built instance; each failure is logged and thrown as
        // BadArgumentException.
        if (storeId==null || storeId.length()==0) {
            throw AuthManException.badArgument("storeId is null or empty");
        }
        this.storeId = storeId;
        // A null or empty debug name becomes "unknown", so getDebugName and toString never return
        // null or an empty name.
        this.debugName = (debugName==null || debugName.length()==0) ? "unknown" : debugName;
        if (gateways==null) {
            this.gateways = new GatewayInfo[0];
        } else {
            // The array is cloned so later changes to the caller's array cannot alter the gateway
            // list held here; the GatewayInfo elements themselves are shared.
            this.gateways = gateways.clone();
        }
        // Gateways and the preferred gateway must come together: both absent, or a preferred
        // gateway plus at least one gateway. A null gateways array counts as empty here.
        if (preferredGateway!=null) {
            if (this.gateways.length==0) {
                throw AuthManException.badArgument("preferredGateway is set but gateways are null / empty.");
            }
        } else if (this.gateways.length>0) {
            throw AuthManException.badArgument("preferredGateway is null but gateways are specified.");
        }
        this.preferredGateway = preferredGateway;
        // Membership is tested with isSameLogonPoint rather than equals or identity, so the
        // preferred gateway may be a different object that names the same logon point.
        if (preferredGateway!=null) {
            boolean found = false;
            for (GatewayInfo gateway : this.gateways) {
                if (this.preferredGateway.isSameLogonPoint(gateway)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw AuthManException.badArgument("preferredGateway is not in the gateways specified.");
            }
        }
        // The field is assigned before the null check, but the throw still prevents any instance
        // from escaping with a null route option.
        this.routeOption = routeOption;
        if (routeOption ==null) {
            throw AuthManException.badArgument("routeOption must not be null!");
        }
        // Only FixedViaGateway requires a preferred gateway. Roaming and FixedDirect accept either
        // a gateway set or none.
        if (routeOption ==RouteOption.FixedViaGateway && this.preferredGateway==null) {
            throw AuthManException.badArgument(
                "routeOption is FixedViaGateway but no preferred gateway is specified!");
        }
        // A null beacons array becomes an empty one, so getBeacons never returns null. The primary
        // and secondary URLs are not validated and may be null.
        if (beacons==null) {
            this.beacons = new BeaconInfo[0];
        } else {
            this.beacons = beacons.clone();
        }
        primaryUrl = primary;
        secondaryUrl = secondary;
    }

    /**
     * This returns the internal array, not a copy, so callers must not modify it.
     */
    public BeaconInfo[] getBeacons() { return beacons; }

    public String getDebugName() { return debugName; }

    public GatewayInfo getPreferredGateway() { return preferredGateway; }

    public RouteOption getRouteOption() { return routeOption; }

    public String getStoreId() { return storeId; }

    public AMUrl getPrimaryUrl() { return primaryUrl; }

    public AMUrl getSecondaryUrl() { return secondaryUrl; }

    /** Creates a string representation of this object useful for logging/debugging */
    @Override
    public String toString() {
        // Arrays.toString prints "[]" for the empty arrays substituted in the constructor.
        // getRouteOption().name() cannot throw because the constructor rejects a null route
        // option.
        String gws = Arrays.toString(this.gateways);
        String beacons = Arrays.toString(this.beacons);
        return AuthUtils.format("StoreConfiguration: " +
            "Id (%s) DebugName (%s) Gateways(%s) PreferredGW (%s) RouteOption (%s) Beacons (%s)",
            getStoreId(), getDebugName(), gws, getPreferredGateway(), getRouteOption().name(), beacons);
    }

    /** Possible values for the RouteOption input to the StoreConfiguration() constructor */
    public enum RouteOption {
        /** Store is 'roaming' and can be accessed by any gateway appropriate to the client */
        Roaming,

        /** Store is accessed through a specific gateway */
        FixedViaGateway,

        /** Store is accessed directly without use of a gateway. */
        FixedDirect
    }

    private final String storeId;
    private final String debugName;
    private final GatewayInfo[] gateways;
    private final GatewayInfo preferredGateway;
    private final RouteOption routeOption;
    private final BeaconInfo[] beacons;

    private final AMUrl primaryUrl;
    private final AMUrl secondaryUrl;
}
