/*
 * Describes one service of an account, filled in through setters, key/value properties, gateways
 * and beacons, and turns that description into a store on request. Each getStore call runs
 * createStore. For the STORE type, createStore builds a new StoreFrontStore and configures it from
 * the properties; for any other type it logs an error and yields null. The property readers fall
 * back to null, false or -1 when no property was ever put. setType must run before getStore,
 * because the switch in createStore dereferences the type.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import androidx.collection.ArrayMap;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.SecurePrefs;
import com.pelvaro.client.Receiver.util.UrlUtils;
import app.featureflag.FeatureFlags;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Account service contains a complete service description, including options used
 * in authentication, enumeration and resource launch.
 */
public class AnnotatedService {

    /**
     * Names are matched ignoring case, so "store" and "Store" both give STORE, and anything else
     * gives UNKNOWN; a null type throws NullPointerException.
     */
    private enum ServiceType {
        STORE, VPN, UNKNOWN;

        public static ServiceType parse(String type) {
            if (type.equalsIgnoreCase(ServiceType.STORE.name()))
                return ServiceType.STORE;
            if (type.equalsIgnoreCase(ServiceType.VPN.name()))
                return ServiceType.VPN;
            return ServiceType.UNKNOWN;
        }
    }

    private static final String TAG = "AService";
    private static final String ACR_VALUES = "acr_values";
    /**
     * Created on the first createStore call and reused by later ones, which write the inactivity
     * timeout through it.
     */
    private PreferencesStore settings = null;
    private ServiceType type;

    private String id;
    private String name;
    private URL discoveryUrl;

    /**
     * Created on the first putProperty; while it is null, every property getter returns its
     * fallback value.
     */
    private Map<String, String> properties = null;

    /**
     * Both lists stay null until their first add, and their getters return null until then.
     */
    private ArrayList<Gateway> gateways = null;
    private ArrayList<Beacon> beacons = null;

    public AnnotatedService() {

    }

    private Store createStore(String signature, boolean persistent) {
        StoreFrontStore store = null;
        if (null == settings) {
            settings = ReceiverModule.createPreferencesPresenter();
        }
        switch (this.type) {
        case STORE:
            // A null signature is replaced with a random upper-case UUID string for the store,
            // while the feature-flag lookups below still receive the caller's signature as passed.
            store = new StoreFrontStore(this, null == signature ? UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH) : signature, persistent);
            if (persistent) {
                // Only persistent stores record the customer id in the secure preferences.
                SecurePrefs.getInstance().putString("customerId", getCustomerId());
            }
            boolean isWebUiReady = isMobileReceiverReady();
            store.setWebUiReady(isWebUiReady);

            // The screen-capture property decides setRequiresAuthentication only while this flag
            // is on; otherwise setRequiresAuthentication is not called at all.
            if (FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_3887_screenblanking_feature, signature) == Boolean.TRUE) {
                boolean isSessionActive = isScreenCaptureProtected();
                store.setRequiresAuthentication(isSessionActive);
            }

            boolean isMandatoryStore = isLockedDown();
            store.setPublicStore(isMandatoryStore);

            // The aggregate flag mirrors persistent, and the store name comes from the host
            // property, which is null when that property is absent.
            store.setAggregate(persistent);
            store.setStoreName(getXenMobileServiceHost());
            boolean isAdvancedWorkspaceResiliencyEnabled = isAdvancedWorkspaceResiliencyEnabled();
            store.setRefreshing(isAdvancedWorkspaceResiliencyEnabled);

            // Writes the timeout in seconds to the shared preferences, so -1 is written when the
            // property is missing or not positive; a non-numeric value makes parseInt throw here.
            if (FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_9954_inactivity_timeout, signature)) {
                int timeOut = getInactivityTimeout();
                this.settings.setLongSetting(PreferencesContract.SettingType.inactivityTimeoutSetting, timeOut);
            }

            break;
        // VPN and UNKNOWN land here, and the method returns null, which AccountDocument's
        // storesForService drops.
        default:
            AppLog.error(TAG, "unknown service type:" + this.type);
        }
        return store;
    }

    public void setType(String type) {
        this.type = ServiceType.parse(type);
    }

    public boolean addBeacon(Beacon beacon) {
        if (null == this.beacons) {
            this.beacons = new ArrayList<Beacon>();
        }
        return this.beacons.add(beacon);
    }

    public boolean addGateway(Gateway gw) {
        if (null == this.gateways) {
            this.gateways = new ArrayList<Gateway>();
        }
        return this.gateways.add(gw);
    }

    public void putProperty(String key, String value) {
        if (null == this.properties) {
            this.properties = new ArrayMap<String, String>();
        }
        // A second put with the same key replaces the earlier value.
        this.properties.put(key, value);
    }

    public String getAcrValues() {
        if (null != this.properties) {
            return this.properties.get(ACR_VALUES);
        }
        return null;
    }

    public ArrayList<Beacon> getBeacons() {
        return beacons;
    }

    public String getCustomerId() {
        if (null != this.properties) {
            return this.properties.get("customerId");
        }
        return null;
    }

    public URL getDiscoveryUrl() {
        return this.discoveryUrl;
    }

    public ArrayList<Gateway> getGateways() {
        return this.gateways;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the inactivity timeout in seconds, or -1 if none is set
     */
    public int getInactivityTimeout() {
        // A value of "15" minutes gives 900 seconds, "0" or "-5" gives -1, and a non-numeric
        // string throws NumberFormatException.
        if (null != this.properties) {
            String timeout = this.properties.get("inactivityTimeoutInMinutesMobile");
            AppLog.debug(TAG, "timeout value in minutes " + timeout);
            if (timeout != null) {
                int mins = Integer.parseInt(timeout);
                if (mins > 0)
                    return (mins * 60);
            }
        }
        return -1;
    }

    public String getName() {
        return this.name;
    }

    public String getOidcConfiguration() {
        if (null != this.properties) {
            return this.properties.get("oidcConfiguration");
        }
        return null;
    }

    public Boolean isPromptLoginEnabled() {
        if (null != this.properties) {
            // Only a value equal to "true" ignoring case gives TRUE; a missing key gives FALSE.
            return Boolean.valueOf("true".equalsIgnoreCase((this.properties.get("promptLoginEnabled"))));
        } else {
            return Boolean.FALSE;
        }
    }

    public String getDiscoveryUrlString() {
        // Builds on getResolvedDiscoveryUrl, so its result depends on the URL given to
        // setDiscoveryUrl.
        return getResolvedDiscoveryUrl().toString();
    }

    public URL getResolvedDiscoveryUrl() {
        return UrlUtils.discoveryBaseUrl(getDiscoveryUrl());
    }

    public Store getStore(String signature, boolean persistent) {
        return createStore (signature, persistent);
    }

    public String getStoreGuid() {
        if (null != this.properties) {
            return this.properties.get("storeGuid");
        }
        return null;
    }

    public String getXenMobileServiceHost() {
        if (null != this.properties) {
            return this.properties.get("XenMobileServiceHost");
        }
        return null;
    }

    public boolean isAdvancedWorkspaceResiliencyEnabled() {
        boolean isAdvancedWorkspaceResiliencyEnabled = false;
        if (null != this.properties) {
            // parseBoolean gives false for a missing key and for any value other than "true"
            // ignoring case.
            isAdvancedWorkspaceResiliencyEnabled = Boolean.parseBoolean(this.properties.get("advancedWorkspaceResiliencyEnabled"));
        }
        return isAdvancedWorkspaceResiliencyEnabled;
    }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("AnnotatedService{\n");
        builder.append("mId=")
               .append(this.id)
               .append(", mName='")
               .append(this.name)
               .append('\'')
               .append(", mDiscoveryUrl=")
               .append(this.discoveryUrl)
               .append(", mDescription='")
               .append("")
               .append("\n");

        // Gateways and beacons are listed only when their lists exist.
        if (null != gateways) {
            for (Gateway gw : gateways) {
                builder.append(gw.toString()).append("\n");
            }
        }
        if (null != beacons) {
            for (Beacon beacon : beacons) {
                builder.append(beacon.toString()).append("\n");
            }
        }
        builder.append("\n");
        builder.append('}');
        builder.append("\n");

        return builder.toString();
    }

    public boolean isLockedDown() {
        boolean result = false;
        if (null != this.properties) {
            String lockedDownString = this.properties.get("LockedDown");
            if (lockedDownString != null) {
                // A case-sensitive substring test: "True" matches anywhere in the value, while
                // "true" alone does not.
                result = lockedDownString.contains("True");
            }
        }
        return result;
    }

    public boolean isScreenCaptureProtected() {
        boolean result = false;
        if (null != this.properties) {
            String screenCaptureString = this.properties.get("AppProtectionScreenCapture");
            if (screenCaptureString != null) {
                // Unlike isLockedDown, this needs the whole value to equal "true" ignoring case,
                // so "True" matches but " true" does not.
                result = screenCaptureString.toLowerCase(Locale.ENGLISH).equals("true");
            }
        }
        return result;
    }

    public boolean isMobileReceiverReady() {
        boolean result = false;
        if (null != this.properties) {
            String mobileReceiverStateString = this.properties.get("WebUICapabilities");
            if (mobileReceiverStateString != null) {
                // A substring test, so a capability list with this token anywhere in it counts as
                // ready.
                result = mobileReceiverStateString.contains("MobileReceiverReady");
            }
        }
        return result;
    }

    public void setDiscoveryUrl(URL discoveryUrl) {
        this.discoveryUrl = discoveryUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
