/*
 * Declares configuration operations: managed and SSO queries, applying an SSOHelper for a URL,
 * updating or resetting config, toggling auto-configuration, applying discovery results and
 * storing credentials.
 */
package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import com.pelvaro.client.Receiver.mdm.SSOHelper;

public interface ConfigurationHandler {
    boolean isManaged();

    void applySsoHelper(String url, SSOHelper ssoHelper);

    boolean isSsoEnabled();

    /**
     * The flag is a boxed Boolean, so implementations can be handed null as well as true or false.
     */
    void updateConfig(String first, String second, Boolean flag);

    void resetConfig();

    void setAutoConfig(boolean enabled);

    void applyDiscovery(String first, String second);

    /**
     * Needs an Android Context to start, unlike the other operations here.
     */
    void startAutoConfig(Context context, String value);

    void storeCredentials(String username, String password);
}
