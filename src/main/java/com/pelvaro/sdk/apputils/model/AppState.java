/*
 * Holds one application's resource id, subscription state, application state, STA ticket and
 * optional Resource, and converts it to and from JSON. Parsing runs through the String
 * constructor, which CREATOR and fromBytes reach from raw bytes. toJSONObject writes the same keys
 * back, with appResource nested as an object only when it is set. Both enum parsers map unknown
 * input to a fallback constant. applyDefaults then replaces a null id or null enum field, so the
 * name() calls in toJSONObject and toString have constants to work on.
 */
package com.pelvaro.sdk.apputils.model;

import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AppState implements ExtJsonObject.IObjectWriter {

    private static final Logger logger = Logger.getLogger("AppState");

    public static final String KEY_APP_STATE      = "AppState";

    private String appResourceId;
    private Resource appResource;
    private AppSubscriptionState appSubscriptionState;
    private ApplicationState applicationState;
    /**
     * applyDefaults does not touch this field, so it stays null after the no-argument constructor
     * or an unparseable string. It becomes an empty string when parsed JSON lacks the key, because
     * optString returns an empty string for missing keys.
     */
    private String staTicket;

    /**
     * Lets generic code that holds only an IObjectCreator rebuild an AppState from serialized JSON
     * bytes by delegating to fromBytes.
     */
    public static final ExtJsonObject.IObjectCreator<AppState> CREATOR = new ExtJsonObject.IObjectCreator<AppState>() {
        public AppState create(byte[] jsonBytes)
                throws JSONException, IOException {
            return AppState.fromBytes(jsonBytes);
        }
    };

    public static enum AppSubscriptionState {
        subscribed,
        notSubscribed,
        pending,
        approved,
        denied,
        pendingUnsubscribe,
        subscribedPendingUnsubscribe,
        ConflictingSubscriptionState,
        GeneralWorkflowConflict,
        MissingSubscription,
        GeneralDataStoreConflict;

        /**
         * Maps by ordinal, so the declaration order above is part of the encoding. With eleven
         * constants, 3 gives approved, while 11 or -1 falls back to notSubscribed.
         */
        public static AppSubscriptionState fromInt(int nValue) {
            if ((nValue >= 0) && (nValue < values().length)) {
                return values()[nValue];
            } else {
                return notSubscribed;
            }
        }

        /**
         * Matching is exact and case-sensitive on the constant name, so "Subscribed", an empty
         * string or null all yield notSubscribed.
         */
        public static AppSubscriptionState fromString(String strValue) {
            for (AppSubscriptionState appState : values()) {
                if (appState.name().equals(strValue)) {
                    return appState;
                }
            }
            return notSubscribed;
        }
    }

    public static enum ApplicationState {
        UNKNOWN, ENABLED, DISABLED, NOT_FOUND;

        /**
         * Ordinal lookup over four constants: 1 gives ENABLED, while 4 or any negative value gives
         * UNKNOWN.
         */
        public static ApplicationState fromInt(int nValue) {
            if ((nValue >= 0) && (nValue < values().length)) {
                return values()[nValue];
            } else {
                return UNKNOWN;
            }
        }

        /**
         * Case-sensitive like AppSubscriptionState.fromString, so "enabled" returns UNKNOWN rather
         * than ENABLED.
         */
        public static ApplicationState fromString(String strValue) {
            for (ApplicationState appState : values()) {
                if (appState.name().equals(strValue)) {
                    return appState;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Starts with an empty id, notSubscribed and UNKNOWN, while staTicket and appResource stay
     * null.
     */
    public AppState() {
        applyDefaults();
    }

    /**
     * The constructor which accepts an json string and set the values accordingly.
     * @param jsonstr the Json string which has values of this object
     */
    public AppState(String jsonstr) {
        Resource res;
        JSONObject jo;

        // A JSONException anywhere in this block is logged and swallowed, so the object is still
        // built. If the string itself is not valid JSON, no field is assigned and only the
        // defaults apply.
        try {
            ExtJsonObject json = new ExtJsonObject(jsonstr);
            this.appResourceId  = json.optString("appResourceId");
            this.appSubscriptionState = AppSubscriptionState.fromString(json.optString("appSubscriptionState"));
            this.applicationState = ApplicationState.fromString(json.optString("applicationState"));
            this.staTicket = json.optString("staTicket");

            // The nested object is turned back into text because Resource is built from a JSON
            // string.
            jo = json.optJSONObject("appResource");
            if (jo != null) {
                res = new Resource(jo.toString());
                this.appResource = res;
            }
        }
        catch (JSONException e) {
            logger.critical("Exception thrown parsing AppState JSON", e);
        }

        // Runs after parsing so fields left null by a failed parse get their defaults. Parsed enum
        // fields are already non-null here, because fromString always returns a constant.
        applyDefaults();
    }

    /**
     * Returns the object created from a JSON byte array representing the object
     * @param jsonBytes
     *
     * @return the constructed object
     */
    private static AppState fromBytes(byte[] jsonBytes) throws JSONException, IOException {
        // Decodes with the platform default charset before handing the text to the String
        // constructor.
        String jsonStr = new String(jsonBytes);
        return new AppState(jsonStr);
    }

    /**
     * Applies defaults to the object based values already set
     */
    private void applyDefaults() {

        if (this.appResourceId == null) {
            this.appResourceId = "";
        }

        if (this.appSubscriptionState == null) {
            this.appSubscriptionState = AppSubscriptionState.notSubscribed;
        }

        if (this.applicationState == null) {
            this.applicationState = ApplicationState.UNKNOWN;
        }
    }

    /**
     * Compare this object with another one
     * @param o the another object to compare
     * @return true or false based on the comparison result
     */
    @Override
    public boolean equals(Object o) {

        // Also rejects null, since instanceof is false for null.
        if (!(o instanceof AppState)) {
            return false;
        }

        AppState other = (AppState)o;
        // Uses the same five fields as hashCode, keeping the two consistent.
        return Objects.equals(this.appResourceId, other.appResourceId) &&
               Objects.equals(this.appSubscriptionState, other.appSubscriptionState) &&
               Objects.equals(this.applicationState, other.applicationState) &&
               Objects.equals(this.staTicket, other.staTicket) &&
               Objects.equals(this.appResource, other.appResource);
    }

    public Resource getAppResource() {
        return this.appResource;
    }

    public String getAppResourceId() {
        return this.appResourceId;
    }

    public AppSubscriptionState getAppSubscriptionState() {
        return this.appSubscriptionState;
    }

    public ApplicationState getApplicationState() {
        return this.applicationState;
    }

    /**
     * With no resource attached, logs a warning and returns a freshly built Policies object.
     * getPoliciesXml below returns null instead in that case.
     */
    public Policies getPolicies() {
        if (this.appResource != null) {
            return this.appResource.getPolicies();
        }
        logger.warning("App Resource not found, returning default policies");
        return new Policies();
    }

    public byte[] getPoliciesXml() {
        if (this.appResource != null) {
            return this.appResource.getPoliciesXml();
        }
        return null;
    }

    public String getStaTicket() {
        return this.staTicket;
    }

    @Override
    public int hashCode() {
        return Objects.hash(appResourceId, applicationState, appSubscriptionState, appResource, staTicket);
    }

    /**
     * Sets the resource
     *
     * @param res - resource
     */
    public void setAppResource(Resource res) {
        this.appResource = res;
    }

    /**
     * Sets application resource id
     *
     * @param appResId
     */
    public void setAppResourceId(String appResId) {
        this.appResourceId = appResId;
    }

    /**
     * Sets application subscription state
     *
     * @param state - application subscription state
     */
    public void setAppSubscriptionState(AppSubscriptionState state) {
        this.appSubscriptionState = state;
    }

    /**
     * Sets application state
     * @param state - applications state to set
     */
    public void setApplicationState(ApplicationState state) {
        this.applicationState = state;
    }

    /**
     * Sets STA ticket
     *
     * @param ticket
     */
    public void setStaTicket(String ticket) {
        this.staTicket = ticket;
    }

    /**
     * Creates a json object out of this object
     *
     * @return JSONObject created out of the object
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Key names match those read by the String constructor, so that constructor can parse the
        // output back.
        ExtJsonObject json = new ExtJsonObject();
        json.put("appResourceId", this.appResourceId);
        json.put("applicationState", this.applicationState.name());
        json.put("appSubscriptionState",  this.appSubscriptionState.name());
        json.put("staTicket",       this.staTicket);

        // appResource is written as a nested object, which the constructor reads with
        // optJSONObject.
        if (this.appResource != null) {
            json.put("appResource", this.appResource.toJSONObject());
        }

        return json;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Fills defaults first so the name() calls below have non-null enums, which can change
        // this object's fields.
        applyDefaults();

        builder.append("AppState: rsrcId=").append(this.appResourceId).append('\n');
        builder.append(" appState=").append(this.applicationState.name()).append('\n');
        builder.append(" subState=").append(this.appSubscriptionState.name()).append('\n');

        // Only whether appResource and staTicket are set is printed, not their contents.
        builder.append(" appResource: ").append((this.appResource == null) ? "null" : "...").append('\n');
        builder.append(" staTicket: ").append((this.staTicket != null) ? "..." : "null").append('\n');

        return builder.toString();
    }
}
