/*
 * Holds a list of Account objects, created on first add, and collects Store objects from them.
 * getStores walks every account, while getActiveStores walks only those whose isPublished returns
 * true. For each account, every AnnotatedService is asked for a store under the given signature
 * and persistence flag, and non-null stores are kept. getServices returns a new list on each call,
 * so callers can't change the held list through it.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.ArrayList;
import java.util.List;

public class AccountDocument {
    private ArrayList<Account> services = null;

    /**
     * Returns an empty list when the account's service list is null or empty. Services whose
     * getStore returns null are skipped, so an account with three services, one of which yields
     * null, contributes two stores.
     */
    private List<Store> storesForService(Account account, String signature, boolean persistent) {
        List<Store> stores = new ArrayList<Store>();

        List<AnnotatedService> serviceList = account.getServices();
        if (null == serviceList || serviceList.isEmpty())
            return stores;

        for (AnnotatedService annotatedService : serviceList) {
            Store store = annotatedService.getStore(signature, persistent);
            if (null != store)
                stores.add(store);
        }

        return stores;
    }

    private List<Account> activeServices() {
        List<Account> all = getServices();
        List<Account> active = new ArrayList<Account>();
        // With no accounts, the fresh empty copy from getServices is returned directly.
        if (all.isEmpty())
            return all;

        for (Account account : all) {
            if (account.isPublished())
                active.add(account);
        }
        return active;
    }

    private List<Store> storesForServices(List<Account> accounts, String signature, boolean persistent) {
        // The capacity is only the account count, since each account may add zero or several
        // stores.
        List<Store> stores = new ArrayList<Store>(accounts.size());
        for (Account account : accounts) {
            stores.addAll(storesForService(account, signature, persistent));
        }
        return stores;
    }

    public boolean addService(Account account) {
        // The list is created on the first add, which is why getServices must cope with a null
        // field.
        if (null == services) {
            services = new ArrayList<Account>();
        }
        return services.add(account);
    }

    public List<Account> getServices() {
        List<Account> safeServices = new ArrayList<Account>();
        if (null == services || services.isEmpty())
            return safeServices;
        for (Account a : services) {
            safeServices.add(a);
        }
        return safeServices;
    }

    public List<Store> getActiveStores(final String signature, final boolean persistent) {
        List<Account> activeServices = activeServices();
        return storesForServices(activeServices, signature, persistent);
    }

    public List<Store> getStores(final String signature, final boolean persistent) {
        List<Account> allServices = getServices();
        return storesForServices(allServices, signature, persistent);
    }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("AccountDocument{");
        // Goes through getServices, which never returns null, so this works even if no account
        // has been added yet.
        for (Account account : getServices()) {
            builder.append(account.toString())
                    .append("\n");
        }
        builder.append('}');
        return builder.toString();
    }

    enum UpdaterTye {
        NONE, CITRIX;

        /**
         * Matching ignores case, so "none" parses as NONE, and any unrecognised name also falls
         * back to NONE. A null name throws NullPointerException.
         */
        public static UpdaterTye parse(String name) {
            if (name.equalsIgnoreCase(UpdaterTye.NONE.name()))
                return UpdaterTye.NONE;
            if (name.equalsIgnoreCase(UpdaterTye.CITRIX.name()))
                return UpdaterTye.CITRIX;
            return UpdaterTye.NONE;
        }
    }
}
