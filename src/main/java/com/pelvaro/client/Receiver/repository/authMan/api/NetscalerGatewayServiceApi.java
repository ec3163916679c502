package com.pelvaro.client.Receiver.repository.authMan.api;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;

import app.auth.AuthHandler;
import app.cookie.HttpGetRequest;

import java.io.InputStream;

/**
 * Gateway calls of a store reached through NetScaler Gateway: the gateway session details (NGS)
 * and the web/SaaS policy document. Both are judged by status only, and any AMException is logged
 * and rethrown.
 */
public class NetscalerGatewayServiceApi {

    /** The gateway session details, as the body text of the session URL's answer. */
    public String getNGSSession(AuthHandler authHandler, AMParams.AMLoginOptions options,
                                HttpGetRequest httpGetRequest) throws AMException {
        InputStream stream = download(authHandler, options, httpGetRequest,
                ErrorType.ERROR_NGS_CREATE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_NGS_EXECUTE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_NGS_RESPONSE_UNEXPECTED, ErrorType.ERROR_NGS_RESPONSE_UNEXPECTED);
        try {
            return AuthManUtils.readUtf8String(stream);
        } finally {
            AuthManUtils.closeQuietly(stream);
        }
    }

    /**
     * The web/SaaS policy document; signed says that the policy comes as a signed token (JWT) and
     * not as plain JSON, which the caller's headers already ask for.
     */
    public InputStream downloadWebSaaSPolicyDocument(AuthHandler authHandler, AMParams.AMLoginOptions options,
                                                     HttpGetRequest httpGetRequest, Boolean signed) throws AMException {
        return download(authHandler, options, httpGetRequest,
                ErrorType.ERROR_WEB_SAAS_POLICY_CREATE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_WEB_SAAS_POLICY_EXECUTE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_WEB_SAAS_POLICY_RESPONSE_UNEXPECTED,
                ErrorType.ERROR_WEB_SAAS_POLICY_RESPONSE_COPY_EXCEPTION);
    }

    private InputStream download(AuthHandler authHandler, AMParams.AMLoginOptions options, HttpGetRequest request,
                                 ErrorType createRequestError, ErrorType executeRequestError,
                                 ErrorType badResponseError, ErrorType contentStreamError) throws AMException {
        return ConnectionLeaseServiceApi.getInstance().fetch(authHandler, options, request,
                createRequestError, executeRequestError, badResponseError, contentStreamError);
    }
}
