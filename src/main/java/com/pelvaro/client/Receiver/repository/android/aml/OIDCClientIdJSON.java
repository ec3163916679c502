package com.pelvaro.client.Receiver.repository.android.aml;

/** One OIDC client of a store's OIDC configuration (OIDCConfigurationJSON): its name and client id. */
public class OIDCClientIdJSON {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
