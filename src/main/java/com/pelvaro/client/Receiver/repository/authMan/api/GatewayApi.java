/*
 * Asks the auth library, through an AuthHandler, whether a store sits behind a gateway, and
 * fetches a gateway's discovery document as text. detectGateway turns the library's GatewayInfo
 * into an app Gateway. getGatewayDiscoveryDocument sends a prepared HTTP GET through AuthManUtils,
 * checks the reply, reads its body and releases the connection. Failures are logged under
 * "AMAdapter" and rethrown as AMException with an ErrorType naming the failing step.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthHttpUtils;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.util.AppLog;

import app.auth.AuthHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;

import app.cookie.HttpGetRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;

public class GatewayApi {

    public GatewayApi() {
    }

    public Gateway detectGateway(AuthHandler amProvider,
                                 AMParams.AMLoginOptions authLoginOptions, URL storeUrl) throws AMException {
        try {
            GatewayInfo gw = amProvider.getGatewayInfo(storeUrl.toExternalForm(),
                    authLoginOptions);

            Gateway gateway = null;

            // A null GatewayInfo means no gateway was found and is returned as a null Gateway
            // rather than an error; otherwise only the logon point URL and authentication type are
            // kept.
            if (gw != null) {
                AMParams.AMGatewayParams param = new AMParams.AMGatewayParams(gw.getLogonPointUrl(),
                        gw.getAuthenticationType());

                gateway = new Gateway(param);
            }
            return gateway;
        } catch (AuthManException e) {
            AppLog.error("AMAdapter",
                    AppLog.getStackTrace(e));
            throw new AMException(ErrorType.ERROR_GATEWAY_DETECTION_AUTHMAN_EXCEPTION, e);
        }
    }

    /**
     * @return discovery document
     */
    public String getGatewayDiscoveryDocument(AuthHandler amProvider,
                                              AMParams.AMLoginOptions authLoginOptions, HttpGetRequest httpRequest) throws AMException {
        // AuthManUtils maps failures to create or execute the request to these two separate
        // ErrorTypes. The response is obtained before the try, so if this call throws there is
        // nothing to release.
        HttpResponse response = AuthManUtils.executeRequest(amProvider, authLoginOptions, httpRequest, ErrorType.ERROR_GATEWAY_DISCOVERY_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_GATEWAY_DISCOVERY_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        String discoveryResponse = null;
        try {
            // The check runs inside the try, so a response rejected here still has its entity
            // consumed in the finally block.
            AuthManUtils.checkResponse(response, "text/plain", ErrorType.ERROR_GATEWAY_DISCOVERY_RESPONSE_UNEXPECTED);
            try {
                StringWriter writer = new StringWriter();
                // The body is decoded as UTF-8, whatever charset the server declares.
                IOUtils.copy(response.getEntity()
                        .getContent(), writer, "UTF-8");

                discoveryResponse = writer.toString();
            } catch (IOException ioException) {
                AppLog.error("AMAdapter",
                        AppLog.getStackTrace(ioException));

                // The message carries only the reason for the IO failure; the full stack is logged
                // above.
                String message = "IO Copy Failure:" + ioException;
                throw new AMException(ErrorType.ERROR_GATEWAY_DISCOVERY_RESPONSE_COPY_EXCEPTION, message, ioException);
            }
        } finally {
            // clean up the connection resources
            AuthHttpUtils.consumeEntity(response);
        }

        // The whole document is written to the info log.
        AppLog.info("AMAdapter", "returning gateway discoveryString:" + discoveryResponse);
        return discoveryResponse;
    }


}
