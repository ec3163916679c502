/*
 * Represents how a request reaches its server: a null gateway means a direct route, and any other
 * value means the route goes through that Gateway. The private constructor leaves the three
 * factories as the only way to build one, and getConnectivity and toString both follow from the
 * gateway field.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthUtils;
import com.pelvaro.auth.impl.Gateway;

public class Route {

    public enum Connectivity {DIRECT, GATEWAY}

    public static Route direct() {
        return new Route(null);
    }

    public static Route forGatewayInfo(GatewayInfo gatewayInfo) {
        AuthUtils.assertTrue(gatewayInfo != null, "GatewayRoute called with null gatewayInfo");
        return new Route(Gateway.create(gatewayInfo));
    }

    public static Route forGateway(Gateway gateway) {
        AuthUtils.assertTrue(gateway != null, "GatewayRoute called with null gateway");
        return new Route(gateway);
    }

    public String toString() {
        if (gateway == null)
            return "DIRECT";
        else
            return "VIA GATEWAY " + gateway.getUrl();
    }

    public Connectivity getConnectivity() {
        return gateway == null ? Connectivity.DIRECT : Connectivity.GATEWAY;
    }

    /**
     * Throws for a direct route, so check getConnectivity first.
     */
    public Gateway getGateway() throws AuthManException {
        if (gateway == null)
            throw AuthManException.systemError("Route.getGateway called on direct route");
        else
            return gateway;
    }

    private final Gateway gateway;

    private Route(Gateway gateway) {
        this.gateway = gateway;
    }
}
