/*
 * Represents a server entry that expands into the Store objects published by its AccountDocument.
 * Setting an account builds that list at once, and getStoresByKey rebuilds it lazily when it is
 * empty, merging each child's own key map into one result. The aggregated flag is read only while
 * the list is built, so call setAggregated before setAccount for it to take effect. This entry's
 * mandatory and secure flags are copied onto each child at build time.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.UrlUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CitrixServerStore extends BaseStore
{

    /**
     * Null until setAccount is called; without it no stores can be loaded.
     */
    private AccountDocument account = null;
    private boolean aggregated = false;
    /**
     * Child stores built from the account; cleared and refilled on each load.
     */
    private ArrayList<Store> stores = new ArrayList<>();
    private Gateway gateway = null;

    public CitrixServerStore(String address, URL url, String title)
    {
        super(address, url, title);
        AppLog.info("CitrixServer", "address:" + address + " Url:" + url);
    }

    private void logStores()
    {
        if (stores.isEmpty())
        {
            return;
        }
        for (Store store : stores)
        {
            AppLog.info("CitrixServer", store.toString());
        }
    }

    /**
     * Loads only when the list is empty, so with no account the result stays empty, and an account
     * that publishes no stores is queried again on every call.
     */
    private List<Store> getLoadedStores()
    {
        if (stores.isEmpty())
        {
            loadStores();
        }
        return stores;
    }

    private void loadStores()
    {
        if (!hasAccount())
        {
            return;
        }
        // A reload over a filled list logs the old entries and then drops them, so the list never
        // holds both old and new children.
        if (!stores.isEmpty())
        {
            AppLog.warn("CitrixServer", "published stores not empty");
            logStores();
            stores.clear();
        }
        // Creating Store objects from the AccountDocument
        List<Store> published;
        published = account.getActiveStores(getTitle(), aggregated);
        // Later changes to this entry's mandatory or secure flags do not reach children already
        // built.
        for (Store s : published)
        {
            s.setMandatory(isMandatory());
            s.setSecure(isSecure());
        }
        stores.addAll(published);
    }

    @Override
    public boolean isAggregated()
    {
        return aggregated;
    }

    @Override
    public void setGateway(Gateway ag)
    {
        gateway = ag;
    }

    /**
     * Only a mandatory entry with a gateway uses the gateway's label parsed as a URL; any other
     * case returns the plain URL.
     */
    public URL getEffectiveUrl()
    {
        if (isMandatory())
        {
            if (gateway != null)
            {
                return UrlUtils.toUrl(gateway.getLabel());
            }
        }
        return getUrl();
    }

    public AccountDocument getAccount()
    {
        return account;
    }

    public boolean hasAccount()
    {
        return account != null;
    }

    @Override
    public Gateway getGateway()
    {
        return gateway;
    }

    @Override
    public void setAccountName(String accountNameUsed)
    {
        // N/A to Citrix Server resources.
    }

    public void setAccount(AccountDocument account)
    {
        this.account = account;
        loadStores();
    }

    public void setAggregated(boolean aggregated)
    {
        this.aggregated = aggregated;
    }

    @Override
    public String getSessionLabel()
    {
        return getSessionName();
    }

    @Override
    public String getKey()
    {
        return "Citrix_Server";
    }

    @Override
    public String getDisplayName()
    {
        return "Citrix Server";
    }

    @Override
    public Map<String, Store> getStoresByKey()
    {
        List<Store> stores = getLoadedStores();
        Map<String, Store> storeMap = new HashMap<>(stores.size());
        // Equal keys from later stores overwrite those from earlier ones in the merged map.
        for (Store store : stores)
        {
            Map<String, Store> map = store.getStoresByKey();
            storeMap.putAll(map);
        }
        return storeMap;
    }

    @Override
    public StoreType getStoreType()
    {
        return StoreType.CITRIX_SERVER;
    }

    @Override
    public String getSharedSecret()
    {
        return null;
    }
}
