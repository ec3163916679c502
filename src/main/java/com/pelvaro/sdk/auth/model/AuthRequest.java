/*
 * Carries one authentication request as a fixed set of values built through the nested Builder,
 * which holds each value until build passes them all to the package-private constructor. Code
 * outside this package can only get an instance through builder(). Builder fields that are never
 * set stay null or false, and nothing is checked, so a request with no URL or type is accepted
 * here.
 */
package com.pelvaro.sdk.auth.model;

import java.net.URL;
import java.util.HashMap;

import okhttp3.RequestBody;

/**
 * A request that AuthSDK is asked to authenticate: the resource, how it is sent, the store it
 * belongs to and the challenge the resource answered with (null on the first try).
 * Getters and builder are written out: Kotlin callers compile against this source, where Lombok's
 * don't exist.
 */
public class AuthRequest {

    /**
     * The HTTP method the request is sent with.
     */
    public enum RequestType { GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH }

    private final URL endpointURL;
    private final RequestType requestType;
    private final String storeURLString;
    private final HashMap<String, String> headersMap;
    private final String authChallengeHeaderString;
    private final RequestBody body;
    private final boolean useLikelyToken;
    private final String userID;
    private final boolean showAuthPrompt;

    /**
     * Package-private, so code elsewhere gets instances only from Builder.build. Values are stored
     * exactly as given, with no copies and no checks.
     */
    AuthRequest(URL endpointURL, RequestType requestType, String storeURLString, HashMap<String, String> headersMap, String authChallengeHeaderString, RequestBody body, boolean useLikelyToken, String userID, boolean showAuthPrompt) {
        this.endpointURL = endpointURL;
        this.requestType = requestType;
        this.storeURLString = storeURLString;
        this.headersMap = headersMap;
        this.authChallengeHeaderString = authChallengeHeaderString;
        this.body = body;
        this.useLikelyToken = useLikelyToken;
        this.userID = userID;
        this.showAuthPrompt = showAuthPrompt;
    }

    public URL getEndpointURL() { return endpointURL; }

    public RequestType getRequestType() { return requestType; }

    public String getStoreURLString() { return storeURLString; }

    /**
     * Returns the same map the builder was given, so a change made through it is seen by every
     * later reader of this request.
     */
    public HashMap<String, String> getHeadersMap() { return headersMap; }

    public String getAuthChallengeHeaderString() { return authChallengeHeaderString; }

    public RequestBody getBody() { return body; }

    public boolean isUseLikelyToken() { return useLikelyToken; }

    public String getUserID() { return userID; }

    public boolean isShowAuthPrompt() { return showAuthPrompt; }

    public static Builder builder() { return new Builder(); }

    /**
     * Mutable staging area for the request's values. Each setter returns the same builder so calls
     * can chain, and a later call for the same field overwrites the earlier value.
     */
    public static class Builder {
        private URL endpointURL;
        private RequestType requestType;
        private String storeURLString;
        private HashMap<String, String> headersMap;
        private String authChallengeHeaderString;
        private RequestBody body;
        private boolean useLikelyToken;
        private String userID;
        private boolean showAuthPrompt;

        public Builder endpointURL(URL endpointURL) { this.endpointURL = endpointURL; return this; }

        public Builder requestType(RequestType requestType) { this.requestType = requestType; return this; }

        public Builder storeURLString(String storeURLString) { this.storeURLString = storeURLString; return this; }

        public Builder headersMap(HashMap<String, String> headersMap) { this.headersMap = headersMap; return this; }

        public Builder authChallengeHeaderString(String authChallengeHeaderString) { this.authChallengeHeaderString = authChallengeHeaderString; return this; }

        public Builder body(RequestBody body) { this.body = body; return this; }

        public Builder useLikelyToken(boolean useLikelyToken) { this.useLikelyToken = useLikelyToken; return this; }

        public Builder userID(String userID) { this.userID = userID; return this; }

        public Builder showAuthPrompt(boolean showAuthPrompt) { this.showAuthPrompt = showAuthPrompt; return this; }

        /**
         * Can be called more than once. Each call makes a new request from the builder's current
         * values, and every such request shares the same headers map and body objects.
         */
        public AuthRequest build() {
            return new AuthRequest(endpointURL, requestType, storeURLString, headersMap, authChallengeHeaderString, body, useLikelyToken, userID, showAuthPrompt);
        }
    }
}
