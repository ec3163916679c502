/*
 * Extends a user-input request with an account id, server URL and auth token fixed at
 * construction, plus cookie, headers and redirect URL that start null and are filled in later
 * through setters.
 */
package app.storeflow;

import java.util.Map;

public class ExtendedRequest extends UserInputRequest2 {

    private final String accountId;
    private final String serverUrl;
    private final String authToken;
    private String cookie;
    private Map<String, String> headers;
    private String redirectUrl;

    public ExtendedRequest(final UserInputRequest2 request, final String accountId, final String serverUrl, final String authToken) {
        // Only the use case, user input and store are copied from the given request; the
        // three-argument super constructor sets remembered to false, enabled starts true and
        // result stays null, whatever the source request held.
        super(request.getUsecase(), request.getUserInput(), request.getStore());
        this.accountId = accountId;
        this.serverUrl = serverUrl;
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getCookie() {
        return cookie;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setCookie(final String cookie) {
        this.cookie = cookie;
    }

    public void setHeaders(final Map<String, String> headers) {
        this.headers = headers;
    }

    public void setRedirectUrl(final String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
