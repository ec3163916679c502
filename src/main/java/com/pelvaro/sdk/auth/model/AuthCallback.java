package com.pelvaro.sdk.auth.model;

/** Receives the result of AuthSDK.getTokenAsync. */
public interface AuthCallback {
    void onAuthResult(AuthResult authResult);
}
