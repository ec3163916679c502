package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.HttpResponse;

/**
 * Executes a request that has been authenticated by AuthMan.
 */
public interface RequestExecutor {
    /**
     * Executes the authenticated request given to AuthMan.authenticateRequest
     * and returns the HttpResponse to the caller.
     */
    public HttpResponse execute() throws AuthManException;
}
