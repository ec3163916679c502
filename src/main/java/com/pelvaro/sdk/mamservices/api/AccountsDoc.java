/*
 * Holds an accounts document as a tree: Account, then AccountDetails, then ServiceInfo, then
 * ServiceMetadata, which carries name/value properties, trust settings and plugin names. The class
 * answers lookups by walking that tree in list order and returning the first match. The
 * service-host, ENABLE_FIPS_MODE and oidcConfiguration lookups read properties from each
 * ServiceInfo's metadata. The device-registration lookup instead reads the metadata attached
 * directly to each AccountDetails. copyClientProperties reads only the first account's first
 * details and first service. The toString methods together produce an indented dump of the whole
 * tree.
 */
package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsDoc implements Serializable {
    /**
     * This logger is used by the OIDC JSON parser for failures and by copyClientProperties for
     * each copied property.
     */
    private static final Logger LOG = Logger.getLogger("Accounts");
    /**
     * The list starts empty, but setAccounts may replace it with null, which is why every public
     * lookup checks for null before iterating.
     */
    private List<Account> accounts = new ArrayList<>();

    /**
     * This is the property name whose value holds the OIDC JSON; the next constants are keys
     * inside that JSON.
     */
    public static final String OIDC_CONFIGURATION = "oidcConfiguration";

    /**
     * The expected JSON shape is {"oidc_discovery_endpoint": ..., "oidc_clients": {"android":
     * [{"id": ...}]}}.
     */
    public static final String OIDC_DISCOVERY_ENDPOINT = "oidc_discovery_endpoint";
    public static final String OIDC_CLIENTS = "oidc_clients";
    public static final String ANDROID = "android";
    public static final String ID = "id";

    /**
     * This is a non-static inner class, so creating a Gateway needs an enclosing AccountsDoc
     * instance.
     */
    public class Gateway implements Serializable {
        public String location;
        public String name;
        public String edition;
        public String rewriteMode;
        public String auth;
        public boolean isDefault;
    }

    /**
     * This is a plain holder with public mutable fields; the constructor stores the details list
     * as given.
     */
    public static class Account implements Serializable {
        public String id;
        public String name;
        public String description;
        public boolean published;
        public String contentHash;
        public List<AccountDetails> details;

        public Account(String id, String name, String description, boolean published, String contentHash,
                       List<AccountDetails> details) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.published = published;
            this.contentHash = contentHash;
            this.details = details;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("    ").append("ID = ").append(id).append('\n');
            sb.append("    ").append("Name = ").append(name).append('\n');
            sb.append("    ").append("Description = ").append(description).append('\n');
            sb.append("    ").append("Published = ").append(published).append('\n');
            sb.append("    ").append("Content Hash = ").append(contentHash).append('\n');

            // The details list is appended through its own toString, so the list's formatting
            // wraps the per-details text.
            if (details != null) {
                sb.append(details.toString());
            }

            return sb.toString();
        }
    }

    public static class AccountDetails implements Serializable {
        public String updaterType;
        public List<ServiceInfo> services;
        public ServiceMetadata metadata;

        public AccountDetails(String updaterType, List<ServiceInfo> services, ServiceMetadata metadata) {
            this.updaterType = updaterType;
            this.services = services;
            this.metadata = metadata;
        }

        /**
         * Output is indented six spaces under the account's four, and the updaterType value is
         * printed under the label "Updated".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("    ").append("Details: \n");
            sb.append("      ").append("Updated = ").append(updaterType).append('\n');

            if (services != null) {
                for (ServiceInfo item : services) {
                    sb.append(item.toString());
                }
            }
            if (metadata != null) {
                sb.append(metadata.toString());
            }

            return sb.toString();
        }
    }

    /**
     * This pairs a service record with its metadata. The property lookups in this class read this
     * metadata, not the one on AccountDetails.
     */
    public static class ServiceInfo implements Serializable {
        public ServiceType serviceType;
        public DiscoveryDoc.StoreInfo serviceRecord;
        public ServiceMetadata metadata;

        public enum ServiceType {
            STORE, VPN, MERCHANDISING_SERVER
        }

        public ServiceInfo(ServiceType serviceType, DiscoveryDoc.StoreInfo serviceRecord, ServiceMetadata metadata) {
            this.serviceType = serviceType;
            this.serviceRecord = serviceRecord;
            this.metadata = metadata;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // The service block is written only when a record exists. A ServiceInfo with only
            // metadata prints just the metadata section.
            if (serviceRecord != null) {
                sb.append("      ").append("Service:").append('\n');
                sb.append("        ").append("Name = ").append(serviceRecord.name).append('\n');
                sb.append("        ").append("SRID = ").append(serviceRecord.srid).append('\n');
                // discoveryUrl is checked separately so that a record without an address prints
                // "null" instead of failing on toString.
                sb.append("        ").append("Address = ").append(serviceRecord.discoveryUrl == null ? "null" : serviceRecord.discoveryUrl.toString()).append('\n');
            }

            if (metadata != null) {
                // The metadata text already ends with a newline, so the extra one leaves a blank
                // line after each service.
                sb.append(metadata.toString()).append('\n');
            }

            return sb.toString();
        }
    }

    /**
     * Each of the three lists may be null independently, and toString skips any null list.
     */
    public static class ServiceMetadata implements Serializable {
        public List<String> plugins;
        public List<TrustSetting> trustSetting;
        public List<AccountRecordProperty> properties;

        public ServiceMetadata(List<String> plugins, List<TrustSetting> trustSetting, List<AccountRecordProperty> properties) {
            this.plugins = plugins;
            this.trustSetting = trustSetting;
            this.properties = properties;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("      ").append("Metadata:").append('\n');
            if (plugins != null) {
                sb.append("        ").append("Plugins:").append('\n');
                for (String plugin : plugins) {
                    sb.append("          ").append(plugin).append('\n');
                }
            }

            if (trustSetting != null) {
                for (TrustSetting item : trustSetting) {
                    // Each trust setting prints on its own line as name = value, where value is
                    // one of NO, YES or ASK.
                    sb.append("        ").append("Trust Setting: ").append(item.name).append(" = ").append(item.value).append('\n');
                }
            }

            if (properties != null) {
                sb.append("        ").append("Properties:").append('\n');
                for (AccountRecordProperty prop : properties) {
                    // Property values are printed in full, including any URL or host strings they
                    // hold.
                    sb.append("        ").append(prop.name).append(" = ").append(prop.value).append('\n');
                }
            }

            return sb.toString();
        }
    }

    public static class TrustSetting implements Serializable {
        public String name;
        public TrustSettingValueType value;

        public enum TrustSettingValueType {
            NO, YES, ASK
        }

        public TrustSetting(String name, TrustSettingValueType value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Name/value pairs here are what every lookup in this class matches against by exact,
     * case-sensitive name.
     */
    public static class AccountRecordProperty implements Serializable {
        public String name;
        public String value;

        public AccountRecordProperty(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show up in lookups.
     */
    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }

    /**
     * Only details whose metadata and properties are both non-null are handed to the second
     * overload, which dereferences them without checks. The first non-null URL across the details
     * wins.
     */
    private URL findRegistrationUrl(Account receiver, String endpoint) throws MAMServicesException {
        if (receiver.details != null) {
            for (AccountDetails item : receiver.details) {
                if (item.metadata != null && item.metadata.properties != null) {
                    URL deviceReg = findRegistrationUrl(item, endpoint);

                    if (deviceReg != null) {
                        return deviceReg;
                    }
                }
            }
        }

        return null;
    }
    /**
     * This scans the properties attached directly to the details for DeviceRegistrationServiceV1.
     * A matching entry with a null value is skipped, and the scan continues to later entries.
     */
    private URL findRegistrationUrl(AccountDetails receiver, String endpoint) throws MAMServicesException {
        for (AccountRecordProperty prop : receiver.metadata.properties) {
            if ("DeviceRegistrationServiceV1".equals(prop.name)) {
                String valueRegUrl = prop.value;

                if (valueRegUrl != null) {
                    try {
                        return new URL(valueRegUrl + endpoint);
                    } catch (MalformedURLException e) {
                        // A malformed value ends the whole search with an exception instead of
                        // moving on to later properties or accounts.
                        throw new MAMServicesException(
                                MAMServicesException.AsyncTaskStatus.StatusMalformedUrlException);
                    }
                }
            }
        }

        return null;
    }
    /**
     * Returns the first XenMobileServiceHost property value found in the accounts.
     */
    public String getXenMobileServiceHost() {
        // A null or empty account list yields null. Otherwise accounts are tried in order, and the
        // first non-null value is returned.
        if (accounts != null) {
            for (Account item : accounts) {
                String result = findXenMobileServiceHost(item);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private String findXenMobileServiceHost(Account account) throws MAMServicesException {
        if (account.details != null) {
            for (AccountDetails item : account.details) {
                // Details without services are skipped here because the next overload iterates
                // services without a null check.
                if (item.services != null) {
                    String result = findXenMobileServiceHost(item);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    private String findXenMobileServiceHost(AccountDetails details) throws MAMServicesException {
        for (ServiceInfo service : details.services) {
            String result = findXenMobileServiceHost(service);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * This returns the value of the first property with the matching name, even when that value is
     * null. In that case later same-named properties in this service are not consulted, though
     * later services still are.
     */
    private String findXenMobileServiceHost(ServiceInfo service) {
        if (service.metadata != null && service.metadata.properties != null) {
            for (AccountRecordProperty item : service.metadata.properties) {
                if ("XenMobileServiceHost".equals(item.name)) {
                    return item.value;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first ENABLE_FIPS_MODE property value found in the accounts.
     */
    public String getEnableFipsMode() {
        // The value comes back as the raw property string; nothing here parses it into a boolean.
        if (accounts != null) {
            for (Account item : accounts) {
                String result = findFipsMode(item);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private String findFipsMode(Account account) throws MAMServicesException {
        if (account.details != null) {
            for (AccountDetails item : account.details) {
                // Like the service-host search, this guard lets the per-details overload iterate
                // services without a null check.
                if (item.services != null) {
                    String result = findFipsMode(item);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    private String findFipsMode(AccountDetails details) throws MAMServicesException {
        for (ServiceInfo service : details.services) {
            String result = findFipsMode(service);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Returns the first DeviceRegistrationServiceV1 URL with the endpoint appended, or null if none is present.
     */
    public URL getDeviceRegistrationUrl(String endpoint) throws MAMServicesException {
        // A null or empty account list, or no matching property, yields null. Only a malformed URL
        // value raises MAMServicesException.
        if (accounts != null) {
            for (Account item : accounts) {
                URL deviceReg = findRegistrationUrl(item, endpoint);
                if (deviceReg != null) {
                    return deviceReg;
                }
            }
        }

        return null;
    }

    /**
     * As with the service-host search, a matching property with a null value stops the scan of
     * this service and returns null.
     */
    private String findFipsMode(ServiceInfo service) {
        if (service.metadata != null && service.metadata.properties != null) {
            for (AccountRecordProperty item : service.metadata.properties) {
                if ("ENABLE_FIPS_MODE".equals(item.name)) {
                    return item.value;
                }
            }
        }

        return null;
    }

    /**
     * Finds the oidcConfiguration in the details of an account.
     */
    private OidcConfiguration findOidcConfiguration(Account account) throws MAMServicesException {
        OidcConfiguration oidcConfig = null;

        // A null account or null details list gives null instead of failing.
        if (account != null && account.details != null) {
            for (AccountsDoc.AccountDetails details : account.details) {
                oidcConfig = findOidcConfiguration(details);
                if (oidcConfig != null) {
                    break;
                }
            }
        }
        return oidcConfig;
    }

    /**
     * Finds the oidcConfiguration in the services of an account's details.
     */
    private OidcConfiguration findOidcConfiguration(AccountsDoc.AccountDetails details) throws MAMServicesException {
        // Services are tried in order, and the loop stops at the first service that yields a
        // configuration.
        OidcConfiguration oidcConfig = null;

        if (details != null && details.services != null) {
            for (AccountsDoc.ServiceInfo serviceInfo : details.services) {
                oidcConfig = findOidcConfiguration(serviceInfo);
                if (oidcConfig != null) {
                    break;
                }
            }
        }
        return oidcConfig;
    }

    private OidcConfiguration findOidcConfiguration(AccountsDoc.ServiceInfo service) {
        OidcConfiguration config = null;
        if (service != null && service.metadata != null && service.metadata.properties != null) {
            for (AccountsDoc.AccountRecordProperty item : service.metadata.properties) {
                // Null items are skipped here, unlike in the other property scans.
                if (item != null && OIDC_CONFIGURATION.equals(item.name)) {
                    String config_value = item.value;
                    if (config_value != null) {
                        // A configuration object is built for any non-null value, even one that
                        // fails to parse. Such an entry still counts as found and ends the search
                        // with null fields.
                        config = new OidcConfiguration(config_value);
                        break;
                    }
                }
            }
        }
        return config;
    }

    /**
     * This is parsed once at construction, and its two fields are only read afterwards.
     */
    public static class OidcConfiguration implements Serializable {

        private String clientId;
        private String discoveryEndpoint;

        public OidcConfiguration(String oidc_config_json) {
            try {
                JSONObject oidcJson = new JSONObject(oidc_config_json);

                // The discovery endpoint is read before the clients. A later failure on the
                // clients still leaves it set, and optString yields an empty string when the key
                // is absent.
                discoveryEndpoint = oidcJson.optString(OIDC_DISCOVERY_ENDPOINT);
                JSONObject clients = oidcJson.optJSONObject(OIDC_CLIENTS);
                if (clients != null) {
                    // getJSONArray throws when "android" is missing or is not an array. The catch
                    // below then handles it, leaving clientId null.
                    JSONArray androidClients = clients.getJSONArray(ANDROID);
                    if (androidClients != null && androidClients.length() > 0) {
                        // Only the first Android client entry is used; any further entries are
                        // ignored.
                        JSONObject androidClient = androidClients.getJSONObject(0);
                        clientId = androidClient.optString(ID);
                    }
                }
            } catch (Exception e) {
                // Any parse failure is logged at critical priority and not rethrown. The object
                // keeps whatever fields were set before the failure.
                LOG.critical("Exception thrown parsing OidcConfiguration JSON", e);
            }
        }

        public String getOidcAthenaClientId() {
            return clientId;
        }

        public String getOidcDiscoveryEndpoint() {
            return discoveryEndpoint;
        }

        @Override
        public String toString() {
            return "    OidcAthenaClientId = " + clientId + "\n"
                    + "    OidcDiscoveryEndpoint = " + discoveryEndpoint;
        }
    }

    /**
     * Accounts are tried in order, and the first account yielding a configuration wins. A null or
     * empty list gives null.
     */
    public OidcConfiguration getOidcConfiguration() throws MAMServicesException {
        OidcConfiguration oidcConfig = null;
        if (accounts != null) {
            for (Account account : accounts) {
                oidcConfig = findOidcConfiguration(account);
                if (oidcConfig != null) {
                    break;
                }
            }
        }
        return oidcConfig;
    }

    /**
     * This copies only the properties of the first service in the first details of the first
     * account. Every other account, details entry and service is ignored.
     */
    public void copyClientProperties(Map<String, String> clientPropertiesMap) {
        if ((accounts != null) && !accounts.isEmpty()
            && (accounts.get(0) != null)
            && (accounts.get(0).details != null) && !accounts.get(0).details.isEmpty()) {
            AccountDetails details = accounts.get(0).details.get(0);
            if ((details.services != null) && (details.services.size() > 0)) {
                ServiceInfo serviceInfo = details.services.get(0);
                // Nothing is copied when metadata or properties is null.
                if (serviceInfo.metadata == null || serviceInfo.metadata.properties == null) {
                    return;
                }
                // Each property is logged at debug3 before it is copied. Later duplicates
                // overwrite earlier ones, so properties A=1, B=2, A=3 leave A=3 and B=2 in the
                // map.
                for (AccountRecordProperty property : serviceInfo.metadata.properties) {
                    LOG.debug3("ClientProperty: " + property.name
                               + " = " + property.value);
                    clientPropertiesMap.put(property.name, property.value);
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The separator line marks the start of the dump, and each account is appended through its
        // own toString with no extra separator.
        sb.append("==================================================================\n");
        sb.append("AccountsDoc:").append('\n');
        if (accounts != null) {
            for (Account account : accounts) {
                sb.append(account);
            }
        }

        // The trailing newline is added even when the account list is null or empty.
        sb.append('\n');

        return sb.toString();
    }
}
