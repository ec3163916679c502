/*
 * Carries the options for one auth request, such as user name, address, gateway, priority, route
 * and cancel token, as mutable fields with getters and setters. By default a request is
 * interactive, retryable, cacheable and of Normal priority. copy() gives a second object whose
 * fields can be reassigned without touching the original, but both still refer to the same
 * referenced objects.
 */
package app.auth2;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.Route;

public class AuthManRequestParams implements Cloneable {
    /**
     * cancelToken, username and data have no initializer, so they start null.
     */
    private CancelToken cancelToken;
    private String username;
    private String address = null;
    private GatewayInfo gatewayInfo = null;
    private boolean silent = false;
    private PriorityLevel priority = PriorityLevel.Normal;
    private Route route = null;
    private boolean retryAllowed = true;
    private boolean cacheable = true;
    private Object data;
    private String tokenServiceUrl = null;
    private boolean alwaysAllowAgSso = false;
    private String authValue = null;

    public boolean isRetryAllowed() {
        return this.retryAllowed;
    }

    /**
     * Object.clone makes a shallow copy: each field value is copied, so gatewayInfo, route,
     * cancelToken and data point at the same objects in both instances. The catch cannot run
     * because this class implements Cloneable.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("AuthManRequestParams clone failed");
        }
    }

    public boolean isCacheable() {
        return this.cacheable;
    }

    /**
     * Typed wrapper over clone(). The cast succeeds because Object.clone returns an instance of
     * the same runtime class.
     */
    public AuthManRequestParams copy() {
        return (AuthManRequestParams) clone();
    }

    public boolean isSilent() {
        return this.silent;
    }

    public String getAddress() {
        return this.address;
    }

    public Object getData() {
        return this.data;
    }

    public Route getRoute() {
        return this.route;
    }

    public GatewayInfo getGatewayInfo() {
        return this.gatewayInfo;
    }

    public CancelToken getCancelToken() {
        return this.cancelToken;
    }

    public PriorityLevel getPriority() {
        return this.priority;
    }

    public String getUsername() {
        return this.username;
    }

    public void setRetryAllowed(boolean retryAllowed) {
        this.retryAllowed = retryAllowed;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public void setGatewayInfo(GatewayInfo gatewayInfo) {
        this.gatewayInfo = gatewayInfo;
    }

    public void setCancelToken(CancelToken cancelToken) {
        this.cancelToken = cancelToken;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** A token service URL that overrides the one a challenge names; none by default. */
    public String getTokenServiceUrl() {
        return this.tokenServiceUrl;
    }

    public boolean isAlwaysAllowAgSso() {
        return this.alwaysAllowAgSso;
    }

    /** The smart card value for a gateway logon; none by default. */
    public String getAuthValue() {
        return this.authValue;
    }

    /** A silent request may not ask the user anything. */
    public boolean isInteractionAllowed() {
        // This is derived from silent rather than stored, so setSilent(true) turns it false.
        return !this.silent;
    }
}
