package com.pelvaro.client.Receiver.repository.android.aml;

/** One OIDC client of a store's configuration: its name and client id. */
public class OIDCClientIdJSON {
    private String name;
    private String id;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
