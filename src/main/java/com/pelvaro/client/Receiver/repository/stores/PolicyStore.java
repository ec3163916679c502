/*
 * Placeholder store of type POLICY_DUMMY that adds only an enabled flag to BaseStore's defaults.
 * Its constructor passes its three arguments to BaseStore unchanged. getKey, getDisplayName,
 * getSharedSecret and getStoresByKey return null, and setAccountName ignores its input.
 */
package com.pelvaro.client.Receiver.repository.stores;

import java.net.URL;
import java.util.Map;

public class PolicyStore extends BaseStore {

    /**
     * Starts false and changes only through setEnabled.
     */
    private boolean enabled;

    public PolicyStore(final String policyUrl, final URL policyName, final String policyAddress) {
        super(policyUrl, policyName, policyAddress);
    }

    @Override
    public String getSharedSecret() {
        return null;
    }

    @Override
    public StoreType getStoreType() {
        return StoreType.POLICY_DUMMY;
    }

    @Override
    public void setAccountName(final String accountName) {
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public Map<String, Store> getStoresByKey() {
        return null;
    }
}
