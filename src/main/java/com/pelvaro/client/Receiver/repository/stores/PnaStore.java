/*
 * Holds the state of one PNA-style store: the credential request for its account, the PNAConfig
 * that names its paths, and the last resource document fetched. The config drives naming and
 * addressing; without it the display name is "Store", the key map is empty and both URIs are null.
 * The document drives listing, so getResources and getFilteredResources return null before
 * setDocument and after clearDocument. errorResId holds an error message id, set by markErrorState
 * and reset to -1 by setRequest.
 */
package com.pelvaro.client.Receiver.repository.stores;

import app.credential.Credential;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.filters.FilterCollection;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.repository.stores.documents.PnaResourceDocument;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.UrlUtils;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PnaStore extends BaseStore
{

    private Credential request;
    private PNAConfig config;
    private PnaResourceDocument resourceDocument;
    /**
     * -1 means no error; only markErrorState sets a real string id.
     */
    private int errorResId = -1;
    /**
     * Static and never set here, so toString prints only the base text and an empty PNA block.
     */
    private static boolean verbose = false;
    private Gateway gateway = null;
    private final FilterCollection filterSet = new FilterCollection();

    public PnaStore(String address, URL url, String title)
    {
        super(address, url, title);
    }

    @Override
    public void setGateway(Gateway ag)
    {
        gateway = ag;
    }

    @Override
    public void setAccountName(String accountNameUsed)
    {
        // Replaces any earlier request with a new credential holding just the account name; the
        // error id is left as it is.
        request = new Credential(accountNameUsed, null, null);
    }

    @Override
    public void clearDocument()
    {
        resourceDocument = null;
    }

    /**
     * Drops the request as well, so hasRequest turns false and getSessionName returns null until
     * setRequest is called.
     */
    public void markErrorState()
    {
        request = null;
        errorResId = R.string.ErrorText;
    }

    public void clearRequest()
    {
        request = null;
    }

    public int getErrorResId()
    {
        return errorResId;
    }

    public Credential getRequest()
    {
        return request;
    }

    public List<Resource> getFilteredResources(String filterText, IResourceFilter.FilterType filterType)
    {
        if (!hasDocument())
        {
            return null;
        }
        IResourceFilter.ResourceFilterBuilder builder = new IResourceFilter.ResourceFilterBuilder(
                resourceDocument.getResources());
        // Null or empty text adds no text filter, leaving only filterType and filterSet to narrow
        // the list.
        if (filterText != null && !filterText.isEmpty())
        {
            builder.setFilterText(filterText);
        }
        return filterResources(filterSet, builder, filterType);
    }

    @Override
    public Gateway getGateway()
    {
        return gateway;
    }

    public URI getPrimaryUri()
    {
        if (config == null)
        {
            return null;
        }
        // Both URIs are built from the store's own URL through the config, then converted from the
        // URL's external form.
        URL url = config.getEnumerationUrl(getUrl(), false);
        if (url == null)
        {
            return null;
        }
        return UrlUtils.toUri(url.toExternalForm());
    }

    public URI getSecondaryUri()
    {
        if (config == null)
        {
            return null;
        }
        URL url = config.getResourceUrl(getUrl(), false);
        if (url == null)
        {
            return null;
        }
        return UrlUtils.toUri(url.toExternalForm());
    }

    public List<Resource> getResources()
    {
        if (!hasDocument())
        {
            return null;
        }
        return resourceDocument.getResources();
    }

    @Override
    public String getSessionLabel()
    {
        return getSessionName();
    }

    public boolean hasRequest()
    {
        return request != null;
    }

    public boolean hasConfig()
    {
        return config != null;
    }

    /**
     * Key and display name are the same value, so a store without config is keyed as "Store".
     */
    @Override
    public String getKey()
    {
        return getDisplayName();
    }

    public boolean hasDocument()
    {
        return resourceDocument != null;
    }

    @Override
    public String getDisplayName()
    {
        if (config == null)
        {
            return "Store";
        }
        return config.getEncodedConfigPath();
    }

    public void setRequest(Credential request)
    {
        this.request = request;
        errorResId = -1;
    }

    @Override
    public Map<String, Store> getStoresByKey()
    {
        Map<String, Store> stores = new HashMap<>();
        if (config == null)
        {
            return stores;
        }
        stores.put(config.getEncodedConfigPath(), this);
        return stores;
    }

    public void setConfig(PNAConfig config)
    {
        this.config = config;
    }

    /**
     * document must be non-null, since it is logged and its resources listed straight away.
     */
    public void setDocument(PnaResourceDocument document)
    {
        resourceDocument = document;
        AppLog.info("PNAServer", document.toString());
        document.logResources();
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("PNA :{").append("\n");
        if (verbose)
        {
            if (hasConfig())
            {
                sb.append(config.toString()).append("\n");
            }
            if (hasDocument())
            {
                sb.append(resourceDocument.toString()).append("\n");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public StoreType getStoreType()
    {
        return StoreType.CITRIX_PNA;
    }

    @Override
    public String getSessionName()
    {
        if (null == request)
        {
            return null;
        }

        return request.getAccountName();
    }

    @Override
    public String getSharedSecret()
    {
        return null;
    }
}
