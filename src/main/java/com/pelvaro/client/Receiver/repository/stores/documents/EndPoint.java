/*
 * Represents one endpoint from a service's endpoint list as a typed id, a URL and a set of
 * capability strings. The constructor turns the raw id name into an EPID through fromName, so
 * callers look endpoints up with matchesId rather than by string. Capabilities start empty and
 * grow by merging sets through addCapabilities.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * A service endpoint: its id, URL and capabilities.
 */
public class EndPoint {
    /**
     * Each constant except UNKOWN is produced by exactly one name in fromName, so a new endpoint
     * type needs both a constant and a case there.
     */
    public enum EPID {
        ENDPOINTS, PNA_CONFIG, PNA_DTD,

        DISCOVERY_DOCUMENT, RESOURCE_LIST, RESOURCE_LIST_AP,

        SESSION_LIST, DISCONNECT_SESSIONS, LOG_OFF_SESSIONS,

        CREATE_DATA_STORE, RETRIEVE_DATA_STORE, UPDATE_DATA_STORE,

        // Client Assistant endpoints
        STATUS_CAR_DETECTION, GET_CA_ICA_FILE,

        REGISTER_DEVICE_V1, KEY_MANAGEMENT_V1, STA_TICKET_V1, POLICY_V1, SHAREFILE_TOKEN_V1,

        WEB_UI, WEB_UI_AUTH,

        TOKEN_SERVICE, TOKEN_VALIDATION_SERVICE, CAS_TICKET,

        // Device management
        DEVICE_MANAGEMENT,

        // Application Deregistration
        APPLICATION_DEREGISTRATION,

        // WebSaaS Service
        WEB_SAAS_POLICY, WEB_SAAS_POLICY_SECURE, WEB_SAAS_POLICY_SECURE_CERT,

        TRAMPOLINE_SERVICE,

        IDP_CLIENT_CONFIGURATION,

        UNKOWN;

        /**
         * Matching is exact and case-sensitive: "ListResources" gives RESOURCE_LIST but
         * "listresources" gives UNKOWN, and a null name throws NullPointerException from the
         * string switch.
         */
        public static EPID fromName(String name) {

            switch (name) {
            case "KeyManagementServiceV1":
                return EPID.KEY_MANAGEMENT_V1;
            case "STATicketServiceV1":
                return EPID.STA_TICKET_V1;
            case "DeviceRegistrationServiceV1":
                return EPID.REGISTER_DEVICE_V1;
            case "TrampolineService":
                return EPID.TRAMPOLINE_SERVICE;
            case "ShareFileTokenServiceV1":
                return EPID.SHAREFILE_TOKEN_V1;
            case "PolicyServiceV1":
                return EPID.POLICY_V1;
            case "ListResources":
                return RESOURCE_LIST;
            case "DiscoveryDocument":
                return DISCOVERY_DOCUMENT;
            case "ListResourcesWithAutoProvision":
                return RESOURCE_LIST_AP;
            case "ListSessions":
                return SESSION_LIST;
            case "DisconnectSessions":
                return DISCONNECT_SESSIONS;
            case "LogOffSessions":
                return LOG_OFF_SESSIONS;
            case "DataStoreCreate":
                return CREATE_DATA_STORE;
            case "DataStoreRetrieve":
                return RETRIEVE_DATA_STORE;
            case "DataStoreUpdate":
                return UPDATE_DATA_STORE;
            case "ClientAssistantReportDetectionStatus":
                return STATUS_CAR_DETECTION;
            case "ClientAssistantGetIcaFile":
                return GET_CA_ICA_FILE;
            case "WebUI":
                return WEB_UI;
            case "WebUIAuthentication":
                return WEB_UI_AUTH;
            case "Endpoints":
                return ENDPOINTS;
            // These two names contain a dot, and it must match literally.
            case "PNA.Config":
                return PNA_CONFIG;
            case "PNA.PNAgentDtd":
                return PNA_DTD;
            case "TokenService":
                return TOKEN_SERVICE;
            case "TokenValidationService":
                return TOKEN_VALIDATION_SERVICE;
            case "CasTicket":
                return CAS_TICKET;
            case "WebSaaSPolicy":
                return WEB_SAAS_POLICY;
            case "WebSaaSPolicySecure":
                return WEB_SAAS_POLICY_SECURE;
            case "WebSaaSPolicySecureCert":
                return WEB_SAAS_POLICY_SECURE_CERT;
            case "DeviceManagement":
                return DEVICE_MANAGEMENT;
            case "ApplicationDeregistration":
                return APPLICATION_DEREGISTRATION;
            case "IdpClientConfiguration":
                return IDP_CLIENT_CONFIGURATION;
            default:
                return UNKOWN;
            }
        }

    }

    /**
     * Never null, because fromName returns UNKOWN rather than null for names it does not know.
     */
    private final EPID id;
    private final URL url;
    /**
     * A hash set, so repeated capabilities collapse to one, and toString lists them in no fixed
     * order.
     */
    private final HashSet<String> capabilities;

    /**
     * The URL is kept as given; only the id is converted.
     */
    public EndPoint(String id, URL url) {
        this.id = EPID.fromName(id);
        this.url = url;
        this.capabilities = new HashSet<String>();
    }

    public void addCapabilities(Set<String> capabilities) {
        // Merges into the existing set, so calls accumulate; a null set makes addAll throw.
        this.capabilities.addAll(capabilities);
    }

    public URL getUrl() {
        return this.url;
    }

    public boolean matchesId(EPID expected) {
        // Enum identity comparison; an endpoint built from an unrecognized name matches only
        // UNKOWN.
        return this.id == expected;
    }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("EndPoint{\n");
        builder.append("mId=")
               .append(this.id)
               .append(", mUrl=")
               .append(this.url);
        // The capabilities section is left out entirely when the set is empty.
        if (!this.capabilities.isEmpty() ) {
            builder.append("\n");
            builder.append("Capabilities:\n");
            for (String capability : this.capabilities) {
                builder.append(capability)
                       .append("\n");
            }
        }
        builder.append("\n");
        builder.append('}');
        builder.append("\n");
        return builder.toString();
    }
}
