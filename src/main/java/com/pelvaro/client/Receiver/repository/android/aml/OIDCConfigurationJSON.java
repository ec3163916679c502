package com.pelvaro.client.Receiver.repository.android.aml;

import java.util.List;

/**
 * A store's OIDC configuration as saved with it (JSON, read with Gson): the discovery endpoint
 * and the OIDC clients registered for it.
 */
public class OIDCConfigurationJSON {
    public OIDCClients oidcClients;
    public String discoveryEndpoint;

    public static class OIDCClients {
        public List<OIDCClientIdJSON> oidcClientsList;
    }
}
