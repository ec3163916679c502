package com.pelvaro.client.Receiver.repository.android.aml;

<<<<<<< HEAD
/** One OIDC client of a store's OIDC configuration (OIDCConfigurationJSON): its name and client id. */
public class OIDCClientIdJSON {

    private String id;
    private String name;

    public String getId() {
        return id;
    }
=======
/** One OIDC client of a store's configuration: its name and client id. */
public class OIDCClientIdJSON {
    private String name;
    private String id;
>>>>>>> app-start3

    public String getName() {
        return name;
    }
<<<<<<< HEAD
=======

    public String getId() {
        return id;
    }
>>>>>>> app-start3
}
