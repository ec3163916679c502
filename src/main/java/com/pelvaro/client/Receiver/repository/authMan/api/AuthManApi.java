/*
 * Turns the app's stored gateway and beacon records into the auth library's parameter objects, and
 * builds store configurations and URIs from them. getDefaultStoreConfig gives a bare configuration
 * for a store. getUpdatedStoreConfig rebuilds one from an existing configuration plus the current
 * gateways, beacons, route choice and auth URLs, converting each record through the private
 * createGatewayParams and createBeaconParams helpers. Library exceptions are logged under the
 * "AMAdapter" tag and rethrown as AMException with a specific ErrorType. The class holds no state,
 * so one instance can serve any number of calls.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.AuthHttpUtils;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.util.AppLog;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AuthManApi {

    public AuthManApi() {
    }

    /**
     * Maps the beacon's type through AMParams.toBeaconType and pairs it with the beacon's URL; an
     * AuthManException from this conversion becomes ERROR_AMPARAM_BEACON_INFO_GENERATION_FAILED.
     */
    private AMParams.AMBeaconInfo createBeaconParams(Beacon beacon) throws AMException {
        AMParams.AMBeaconInfo beaconInfo;

        try {
            beaconInfo = new AMParams.AMBeaconInfo(AMParams.toBeaconType(beacon.getType()),
                    beacon.getUrl());
        } catch (AuthManException e) {
            AppLog.error("AMAdapter", AppLog.getStackTrace(e));
            throw new AMException(ErrorType.ERROR_AMPARAM_BEACON_INFO_GENERATION_FAILED, e);
        }

        return beaconInfo;
    }

    /**
     * Parameters the gateway already holds are reused as they are; only when getParams returns
     * null are new ones built from the gateway's URL and auth type.
     */
    private AMParams.AMGatewayParams createGatewayParams(Gateway gw) throws AMException {
        AMParams.AMGatewayParams gatewayParams = gw.getParams();
        if (gatewayParams == null) {
            try {
                AMUrl gwParam = new AMUrl(gw.getUrl());
                GatewayInfo.AuthenticationType authType = AMParams.toGatewayAuthType(gw
                        .getAuthType());
                gatewayParams = new AMParams.AMGatewayParams(gwParam, authType);
            } catch (FormatException | BadArgumentException e) {
                AppLog.error("AMAdapter",
                        AppLog.getStackTrace(e));
                throw new AMException(
                        ErrorType.ERROR_AMPARAM_GATEWAY_INFO_GENERATION_FAILED, e);
            }
        }
        return gatewayParams;
    }

    public AMParams.AMStoreConfig getDefaultStoreConfig(String storeId)
            throws AMException {
        StoreConfiguration config = null;
        try {
            // storeId fills both the first argument, which getUpdatedStoreConfig fills with the
            // store URL, and the debug name, so store "s1" is logged as "s1_DEBUG". There are no
            // gateways, beacons or auth URLs, and the route is direct.
            config = new StoreConfiguration(storeId, storeId + "_DEBUG", // storeNameForDebugMessages
                    null, // GatewayInfo[] gatewayInfos,
                    null, // gatewayToUse,
                    StoreConfiguration.RouteOption.FixedDirect,
                    null, // BeaconInfo[] beaconInfo,
                    null,
                    null);
        } catch (BadArgumentException e) {
            AppLog.error("AMAdapter",
                    "Cannot create store config:" + storeId + " with error: "
                            + AppLog.getStackTrace(e));
            throw new AMException(ErrorType.ERROR_AMPARAM_GENERATION_FAILED, e);
        }

        return new AMParams.AMStoreConfig(config);
    }

    public URI getURIFromURL(String url, String path) throws AMException {
        URI uri;

        try {
            // Builds a URI for path relative to the host of url through
            // AuthHttpUtils.buildHostRelativeUrl; a url the library rejects fails with url and
            // path in the message.
            uri = AuthHttpUtils.buildHostRelativeUrl(new AMUrl(url), path)
                    .getUri();
        } catch (AuthManException am) {
            AppLog.error("AMAdapter",
                    AppLog.getStackTrace(am));
            String msg = "getUriAccountsDocument:" + url + " path:" + path;
            AppLog.error("AMAdapter", msg);
            throw new AMException(ErrorType.ERROR_AUTHMAN_URI_GENERATE_EXCEPTION, msg,
                    am);
        }

        return uri;
    }

    /**
     * Builds a new configuration, reading only the store URL and store ID from currentStoreConfig,
     * which therefore must not be null.
     */
    public AMParams.AMStoreConfig getUpdatedStoreConfig(
            AMParams.AMStoreConfig currentStoreConfig, Gateway selectedGateway,
            List<Gateway> gateways, List<Beacon> beacons,
            boolean viaGateway, URL federationAuthUrl, URL backendAuthUrl) throws AMException {
        List<AMParams.AMGatewayParams> gatewayInfoList = null;
        StoreConfiguration newStoreConfig = null;

        StoreConfiguration.RouteOption routeOption = StoreConfiguration.RouteOption.FixedDirect;

        // viaGateway switches routing to FixedViaGateway even when no gateway is supplied.
        if (viaGateway) {
            routeOption = StoreConfiguration.RouteOption.FixedViaGateway;
        }

        if (gateways != null && !gateways.isEmpty()) {
            gatewayInfoList = new ArrayList<AMParams.AMGatewayParams>(
                    gateways.size());

            // Every gateway is converted up front, so one bad gateway record makes the whole
            // update fail with its AMException.
            for (Gateway gw : gateways) {
                AMParams.AMGatewayParams gatewayParams = createGatewayParams(gw);
                gatewayInfoList.add(gatewayParams);
            }
        }

        AMParams.AMGatewayParams gatewayInfo = null;

        // The selected gateway is appended after the listed ones even if gateways already holds
        // it, and it is also passed on its own as the gateway to use. For gateways [A, B] and
        // selected C the list becomes [A, B, C] and C is used.
        if (selectedGateway != null) {
            if (gatewayInfoList == null) {
                gatewayInfoList = new ArrayList<AMParams.AMGatewayParams>();
            }

            gatewayInfo = createGatewayParams(selectedGateway);

            gatewayInfoList.add(gatewayInfo);
        }

        GatewayInfo[] gatewayInfos = null;

        // With no gateways and no selected gateway, the library gets null rather than an empty
        // array; beacons below follow the same rule.
        if (gatewayInfoList != null && !gatewayInfoList.isEmpty()) {
            gatewayInfos = gatewayInfoList.toArray(new GatewayInfo[gatewayInfoList.size()]);
        }

        BeaconInfo[] beaconInfoList = null;
        if (beacons != null && !beacons.isEmpty()) {
            List<AMParams.AMBeaconInfo> beaconInfos = new ArrayList<AMParams.AMBeaconInfo>(
                    beacons.size());
            for (Beacon beaconObj : beacons) {
                AMParams.AMBeaconInfo beaconInfo = createBeaconParams(beaconObj);
                beaconInfos.add(beaconInfo);
            }
            beaconInfoList = beaconInfos.toArray(new BeaconInfo[beaconInfos
                    .size()]);

        }
        // Auth URLs are wrapped as AMUrl only when given, so a null URL stays null; a
        // FormatException from wrapping one is reported with the same ErrorType as a rejected
        // configuration.
        try {
            newStoreConfig = new StoreConfiguration(
                    currentStoreConfig.getStoreUrl(),
                    currentStoreConfig.getStoreId(), // storeNameForDebugMessages
                    gatewayInfos, gatewayInfo, routeOption, beaconInfoList,
                    federationAuthUrl != null ? new AMUrl(federationAuthUrl)
                            : null, backendAuthUrl != null ? new AMUrl(
                            backendAuthUrl) : null);
        } catch (BadArgumentException e1) {
            AppLog.error("AMAdapter", "Cannot create store config:" + currentStoreConfig + " with error: " + AppLog.getStackTrace(e1));
            throw new AMException(ErrorType.ERROR_AMPARAM_GENERATION_FAILED, e1);
        } catch (FormatException e) {
            AppLog.error("AMAdapter",
                    AppLog.getStackTrace(e));
            throw new AMException(ErrorType.ERROR_AMPARAM_GENERATION_FAILED, e);
        }

        return new AMParams.AMStoreConfig(newStoreConfig);
    }
}
