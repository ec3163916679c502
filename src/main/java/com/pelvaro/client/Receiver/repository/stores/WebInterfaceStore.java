/*
 * Represents a Web Interface store that holds an optional gateway and two access flags,
 * anonymousAllowed and requiresAuth, both false until set. Its display name and key come from the
 * address, which is fixed at construction.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.client.Receiver.util.UrlUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebInterfaceStore extends BaseStore
{
    private Gateway gateway = null;
    private boolean anonymousAllowed = false;
    private boolean requiresAuth = false;

    public WebInterfaceStore(String address, URL url, String mTitle)
    {
        super(address, url, mTitle);
    }

    @Override
    public boolean isRequiresAuth()
    {
        return requiresAuth;
    }

    @Override
    public boolean isAnonymousAllowed()
    {
        return anonymousAllowed;
    }

    /**
     * The gateway is stored as given and returned by getGateway; null means none.
     */
    @Override
    public void setGateway(Gateway ag)
    {
        gateway = ag;
    }

    public void setRequiresAuth(boolean b)
    {
        requiresAuth = b;
    }

    public void setAnonymousAllowed(boolean anonymousAllowed)
    {
        this.anonymousAllowed = anonymousAllowed;
    }

    @Override
    public Gateway getGateway()
    {
        return gateway;
    }

    @Override
    public void setAccountName(String accountNameUsed)
    {
        //N/A to WIStores
    }

    @Override
    public String getSessionLabel()
    {
        return getSessionName();
    }

    /**
     * Tied to the display name, so both are the address without its scheme.
     */
    @Override
    public String getKey()
    {
        return getDisplayName();
    }

    @Override
    public String getDisplayName()
    {
        return UrlUtils.stripScheme(getAddress());
    }

    @Override
    public Map<String, Store> getStoresByKey()
    {
        Map<String, Store> stores = new HashMap<>();
        // Maps only this store, keyed by the address passed through stripScheme and then
        // stripPath, so this key can differ from getKey, which strips only the scheme.
        stores.put(UrlUtils.stripPath(UrlUtils.stripScheme(getAddress())), this);
        return stores;
    }

    @Override
    public StoreType getStoreType()
    {
        return StoreType.CITRIX_WI_STORE;
    }

    @Override
    public String getSharedSecret()
    {
        return null;
    }
}
