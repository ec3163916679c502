/*
 * Supplies, for a given Apache HTTP request, the HttpClientWrapper to send it with and the
 * HttpContext to send it in.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

public interface RequestClientProvider {

    HttpContext createContext(HttpRequestBase request) throws AuthManException;

    HttpClientWrapper prepareClient(HttpRequestBase request) throws AuthManException ;
}
