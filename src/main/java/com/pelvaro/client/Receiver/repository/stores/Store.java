/*
 * Base class for every kind of store. It holds the address, URL, title and status flags such as
 * primary, mandatory, secure, offline and active, plus optional logon and fallback URLs and a
 * friendly name. Subclasses supply type-specific data through the abstract getters. getStoresByKey
 * lets a store either stand for itself or expand into child stores. Activating an aggregated store
 * also reports its address to AuthSDK when AMLKoinProvider is initialized.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.authmanagerlite.AMLKoinProvider;
import com.pelvaro.sdk.auth.api.AuthSDK;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

public abstract class Store
{
    /**
     * Fixed once constructed; unlike the URL and title, it has no setter.
     */
    private final String address;
    private URL url;
    private boolean primary = false;
    private boolean mandatory = false;
    private boolean offline = false;
    private boolean secure = false;
    private boolean active = false;
    private boolean hasResources = false;
    private String title;
    /**
     * Protected so subclasses can read these directly; all three start null.
     */
    protected URL logonUrl = null;
    protected URL fallbackUrl = null;
    protected String friendlyName = null;

    /**
     * Identifies the concrete kind of store; each subclass returns a fixed value from
     * getStoreType.
     */
    public enum StoreType
    {
        CITRIX_SERVER,
        CITRIX_STOREFRONT,
        CITRIX_WI_STORE,
        CITRIX_PNA,
        POLICY_DUMMY,
        DISCOVERY_STORE,
    }

    /**
     * Package-private, so only classes in this package can extend Store directly.
     */
    Store(String address, URL url, String title)
    {
        this.address = address;
        this.url = url;
        this.title = title;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public boolean isMandatory()
    {
        return mandatory;
    }

    /**
     * Turning a store on first pushes its address to AuthSDK when isAggregated is true and
     * AMLKoinProvider is initialized. Turning it off only clears the flag and tells the SDK
     * nothing.
     */
    public void setActive(boolean active)
    {
        if (active)
        {
            if (isAggregated() && AMLKoinProvider.INSTANCE.isInitialized())
            {
                AuthSDK.setActiveStoreUrl(getAddress());
            }
        }
        this.active = active;
    }

    public void setPrimary(boolean primary)
    {
        this.primary = primary;
    }

    public void setFriendlyName(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setLogonUrl(URL logonUrl)
    {
        this.logonUrl = logonUrl;
    }

    public void setFallbackUrl(URL fallbackUrl)
    {
        this.fallbackUrl = fallbackUrl;
    }

    public void setUrl(URL url)
    {
        this.url = url;
    }

    public void setOffline(boolean offline)
    {
        this.offline = offline;
    }

    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    public abstract String getSessionName();

    public abstract String getGroupName();

    public abstract Gateway getGateway();

    public abstract URL getSiteUrl();

    /**
     * Maps each key to a store; a store may map itself or, as CitrixServerStore does, its
     * children.
     */
    public abstract Map<String, Store> getStoresByKey();

    public abstract String getKey();

    public abstract List<Beacon> getBeacons();

    public abstract String getSiteName();

    public abstract String getPath();

    public abstract URI getSiteUri();

    public abstract String getLocation();

    public abstract String getSummary();

    public abstract URI getRemoteUri();

    public abstract String getProviderId();

    public abstract List<Gateway> getGateways();

    public abstract boolean isAnonymousAllowed();

    public abstract boolean isRequiresAuth();

    public abstract URL getServiceUrl();

    public abstract boolean isSecureChannel();

    public abstract boolean isEnumerated();

    public abstract boolean isAggregated();

    public abstract String getSessionLabel();

    public abstract void setGateway(Gateway ag);

    public abstract void setCacheEnabled(boolean b);

    public abstract StoreType getStoreType();

    public abstract String getDiscoveryName();

    public abstract void setAccountName(String name);

    public abstract String getDisplayName();

    public abstract String getSharedSecret();

    /** Names that only a StoreFront store holds; other stores have none. */
    public String getServerName() { return null; }

    /**
     * Like getServerName, these default to null or false here, and subclasses may override them.
     */
    public String getWebUrl() { return null; }

    public String getUserLogin() { return null; }

    public String getStoreName() { return null; }

    public boolean isPublicStore() { return false; }

    /** Whether the store's last listing held any resource. */
    public boolean hasResources() { return hasResources; }

    public void setHasResources(boolean hasResources) { this.hasResources = hasResources; }

    /** True for a store that signs in through the auth library (AML) rather than AuthMan. */
    public boolean isAmlSupported() { return false; }

    public String getAddress()
    {
        return address;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public String getTitle()
    {
        return title;
    }

    /** The store's id is its title: the key of its StoreList row and of the tables that refer to it. */
    public String getStoreId()
    {
        return title;
    }

    /**
     * Prints type, address and URL for logs; getStoreType is the subclass's own, so the concrete
     * type appears.
     */
    @Override
    public String toString()
    {
        return "Store{\n" +
                "Type='" + getStoreType() + "\n" +
                "mAddress='" + address + "\n" +
                "mURL='" + url + "\n" + "\n" +
                '}' + '\n';
    }

    public URL getLogonUrl()
    {
        return logonUrl;
    }

    public URL getFallbackUrl()
    {
        return fallbackUrl;
    }

    public URL getUrl()
    {
        return url;
    }

    public boolean isOffline()
    {
        return offline;
    }

    /**
     * Lets a store drop its cached document; PnaStore's version clears its resource document.
     */
    public abstract void clearDocument();
}
