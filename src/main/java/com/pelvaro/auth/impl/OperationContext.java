package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.CertificateVerifier;
import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/**
 * Sends a request of the manager's own (a token destroy, a gateway logoff) for a store, outside
 * any user request: the store's server certificate checks apply and no client certificate is used.
 */
public class OperationContext implements RequestClientProvider {
    private final AuthManContext factory;
    private final String storeId;

    public OperationContext(AuthManContext factory, String storeId) {
        this.factory = factory;
        this.storeId = storeId;
    }

    private CertificateVerifier verifier() throws AuthManException {
        return factory.getConfiguration().getServerCertificateVerifier(storeId);
    }

    @Override
    public HttpContext createContext(HttpRequestBase request) throws AuthManException {
        return factory.createHttpContext(new AMUrl(request.getURI()), verifier(), null);
    }

    @Override
    public HttpClientWrapper prepareClient(HttpRequestBase request) throws AuthManException {
        return factory.createConnection(new AMUrl(request.getURI()), verifier(), null, true);
    }
}
