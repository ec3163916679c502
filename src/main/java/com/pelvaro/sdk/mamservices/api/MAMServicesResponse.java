package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

import java.io.Serializable;

/**
 * Holds either a payload or an exception. Each typed getter returns null unless the payload is of
 * its type, so a caller checks for null rather than catching a ClassCastException.
 */
public class MAMServicesResponse implements Serializable {
    private MAMServices.DeviceState deviceState = MAMServices.DeviceState.UNKNOWN;
    /**
     * The defaults mean a response built on an exception still reports UNKNOWN as its device state
     * and carries a non-null AppState.
     */
    private AppState appState = new AppState();
    private Object payload;
    private Object dataObject;
    private MAMServicesException mamServicesException;

    public MAMServicesResponse(Object payload) {
        this.payload = payload;
    }

    public MAMServicesResponse(MAMServicesException mamServicesException) {
        this.mamServicesException = mamServicesException;
    }

    /**
     * dataObject is not copied, so the target keeps its own; the other fields are copied by
     * reference and end up shared. A null argument changes nothing.
     */
    public void copyFrom(final MAMServicesResponse response) {
        if (response != null) {
            this.deviceState = response.deviceState;
            this.appState = response.appState;
            this.payload = response.payload;
            this.mamServicesException = response.mamServicesException;
        }
    }

    public AAACCookieDoc getAAACCookieDoc() {
        if (payload instanceof AAACCookieDoc) {
            return (AAACCookieDoc) payload;
        }
        return null;
    }

    public AccountsDoc getAccountsDoc() {
        if (payload instanceof AccountsDoc) {
            return (AccountsDoc) payload;
        }
        return null;
    }

    /**
     * Return the app state.
     *
     * @return The app state
     */
    public AppState getAppState() {
        return appState;
    }

    /** Returns the optional data object. */
    public Object getDataObject() {
        return dataObject;
    }

    /**
     * Get the device state
     */
    public MAMServices.DeviceState getDeviceState() {
        return deviceState;
    }

    public DiscoveryDoc getDiscoveryDoc() {
        if (payload instanceof DiscoveryDoc) {
            return (DiscoveryDoc) payload;
        }
        return null;
    }

    public EndpointsDoc getEndpointsDoc() {
        if (payload instanceof EndpointsDoc) {
            return (EndpointsDoc) payload;
        }
        return null;
    }

    public EnrollmentConfig getEnrollmentConfig() {
         if (payload instanceof EnrollmentConfig) {
             return (EnrollmentConfig) payload;
         }
        return null;
    }

    public MAMServicesException getMamServicesException() {
        return mamServicesException;
    }

    public Policies getPoliciesDoc() {
        if (payload instanceof Policies) {
            return (Policies) payload;
        }
        return null;
    }

    public ResourcesDoc getResourcesDoc() {
        if (payload instanceof ResourcesDoc) {
            return (ResourcesDoc) payload;
        }
        return null;
    }

    public STATicketDoc getSTATicketDoc() {
        if (payload instanceof STATicketDoc) {
            return (STATicketDoc) payload;
        }
        return null;
    }

    public ServerInfoDoc getServerInfoDoc() {
        if (payload instanceof ServerInfoDoc) {
            return (ServerInfoDoc) payload;
        }
        return null;
    }

    public SharefileConnectorDoc getSharefileConnectorDoc() {
        if (payload instanceof SharefileConnectorDoc) {
            return (SharefileConnectorDoc) payload;
        }
        return null;
    }

    public SharefileTokenDoc getSharefileTokenDoc() {
        if (payload instanceof SharefileTokenDoc) {
            return (SharefileTokenDoc) payload;
        }
        return null;
    }


    /**
     * Set the app state of the MAM services response.
     */
    public void setAppState(final AppState appState) {
        this.appState = appState;
    }

    /** Optionally set data object for consumption or later use in the callback.
     *
     * @param object
     */
    public void setDataObject(Object object) {
        dataObject = object;
    }

    public void setDeviceState(final MAMServices.DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    @Override
    public String toString() {
        // getApplicationState() is assumed to be non-null here; if it returns null, calling name()
        // throws.
        return "MAMServicesResponse {devState="
          + (deviceState == null ? "null" : deviceState.name())
          + ", appState="
          + (appState == null ? "null" : appState.getApplicationState().name())
          + ", object="
          + (payload != null ? payload.getClass().getSimpleName() : "null")
          + "}";
    }

    /**
     * Document containing the AAAC cookie.
     */
    public static class AAACCookieDoc {
        public String aaacCookie;
    }

    /**
     * Sharefile token document the {@link MAMServicesResponse} instance can contain if
     * MAMServices API was called using: {@link MAMServices#getSharefileToken(String, String, MAMServicesCallback)}.
     */
    public static class SharefileTokenDoc {
        public byte[] blob;
    }

    /**
     * Sharefile connector document the {@link MAMServicesResponse} instance can contain if
     * MAMServices API was called using: {@link MAMServices#getSharefileConnector(String, String, String, MAMServicesCallback)}.
     */
    public static class SharefileConnectorDoc {
        public byte[] blob;
    }

    /**
     * A ticket doc the {@link MAMServicesResponse} instance can contain if
     * MAMServices API was called using: {@link MAMServices#getSTATicket(String, String, String, MAMServicesCallback)}.
     */
    public static class STATicketDoc {

        /** The STA ticket.
         */
        public String staTicket;
    }

}
