/*
 * Wraps one discovered store URL as a store whose address is the URL text, whose key is its title,
 * and whose display name and map key are the discovery name.
 */
package com.pelvaro.client.Receiver.repository.stores;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

public class DiscoveryStore extends BaseStore
{
    private String discoveryName;
    public DiscoveryStore(String discoveryName, URL url, String title)
    {
        // url must be non-null, since its string form becomes the address.
        super(url.toString(), url, title);
        this.discoveryName = discoveryName;
    }

    @Override
    public String getDiscoveryName()
    {
        return discoveryName;
    }

    @Override
    public String getKey()
    {
        return getTitle();
    }

    @Override
    public String getDisplayName()
    {
        return discoveryName;
    }

    @Override
    public Map<String, Store> getStoresByKey()
    {
        // The returned map is immutable and holds only this store, keyed by discovery name rather
        // than by getKey.
        return Collections.singletonMap(discoveryName, (Store) this);
    }

    @Override
    public StoreType getStoreType()
    {
        return StoreType.DISCOVERY_STORE;
    }

    @Override
    public void setAccountName(String accountNameUsed)
    {
        //N/A to DiscoveryStore
    }

    @Override
    public String getSharedSecret()
    {
        return null;
    }
}
