package com.pelvaro.client.Receiver.repository.android.aml;

import com.google.gson.annotations.SerializedName;

/**
 * A store's OIDC configuration as its accounts document gives it (StoreFrontStore.getDisplayAddress):
 * the discovery endpoint and the OIDC clients, read with Gson.
 */
public class OIDCConfigurationJSON {

    @SerializedName("oidc_discovery_endpoint")
    private String discoveryEndpoint;

    @SerializedName("oidc_clients")
    private OIDCClientsJSON oidcClients;

    public String getDiscoveryEndpoint() {
        return discoveryEndpoint;
    }

    public OIDCClientsJSON getOidcClients() {
        return oidcClients;
    }

    /** The configuration's Android clients. */
    public static class OIDCClientsJSON {

        @SerializedName("android")
        private java.util.List<OIDCClientIdJSON> oidcClientsList;

        public java.util.List<OIDCClientIdJSON> getOidcClientsList() {
            return oidcClientsList;
        }
    }
}
