/*
 * Declares a fetch of an authentication result from a gateway URL for a client type and auth type,
 * returned as a success flag and a message.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

public interface AuthResponseSource {
    static class AuthResponse {
        public boolean success;
        public String message;
    }

    public AuthResponse fetchResponse(AMUrl gatewayUrl, String clientType, String authType) throws AuthManException;
}
