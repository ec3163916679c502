package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

public interface AuthResponseSource {
    /**
     * Outcome of one authentication attempt and its message.
     */
    static class AuthResponse {
        boolean success;
        String message;
    }
    public AuthResponse fetchResponse(AMUrl baseUrl, String username, String password) throws AuthManException;
}
