package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

/**
 * Interface for retrieving server information.
 *
 */

public interface ServerInfo {

    /**
     * Credentials, host and domain checks for one server.
     */
    public String getUsername();

    String getPassword();

    boolean isHostAllowed(String host);

    String getServerUrl();

    int getServerPort();

    boolean isDomainAllowed(String domain);

    String getDomain();

    /**
     * Takes the store, a user name and a value whose form is set by the implementation.
     */
    boolean verifyLogin(StoreFrontStore store, String userName, String value);

    String getToken();

    boolean isBlocked(String entry);

    boolean isCached(String sessionId);

    boolean isValidEntry(String entry);

}
