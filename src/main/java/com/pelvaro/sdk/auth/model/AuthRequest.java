package com.pelvaro.sdk.auth.model;

import java.net.URL;
import java.util.HashMap;

import lombok.Builder;
import lombok.Getter;
import okhttp3.RequestBody;

/**
 * A request that AuthSDK is asked to authenticate: the resource, how it is sent, the store it
 * belongs to and the challenge the resource answered with (null on the first try).
 */
@Getter
@Builder
public class AuthRequest {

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
}
