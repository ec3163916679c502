/*
 * Sends one service request through the given client, first filling in the request's complete URL
 * when it has none. resolveUrl is the step that subclasses override, and sendRequest only forwards
 * to send.
 */
package com.pelvaro.sdk.mamservices.implementation.services;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;

import java.io.IOException;
import java.net.URL;

import okhttp3.Response;

/**
 * Sends a request of one management-server service. The target is the request's own URL here;
 * EndpointService takes it from the service endpoints instead. I/O failures come back as
 * MAMServicesException; the caller closes the response.
 */
public class GenericServiceClient {
    protected static final Logger logger = Logger.getLogger("MAMServiceClient");

    protected final String serviceName;

    public GenericServiceClient(String serviceName) {
        this.serviceName = serviceName;
    }

    protected URL resolveUrl(MAMServices mamServices, NetworkServicesRequest mamRequest) {
        return mamRequest.getUrl();
    }

    public Response send(MAMServices mamServices, NetworkServicesClient client, NetworkServicesRequest mamRequest) {
        logger.enter("send", serviceName, mamRequest);
        // A URL already set on the request is kept, so resolveUrl runs only on a request's first
        // send. The request object is changed in place.
        if (mamRequest.getCompleteUrl() == null) {
            mamRequest.setCompleteUrl(resolveUrl(mamServices, mamRequest));
        }
        try {
            // An IOException is logged with the request and rethrown as MAMServicesException.
            // Other exceptions pass through without being logged.
            Response response = client.getResponse(mamRequest);
            // Any status code counts as a result here. Only the code is logged, and the body stays
            // open for the caller to close.
            logger.exit("send", serviceName, response.code());
            return response;
        } catch (IOException e) {
            logger.error("Request to " + serviceName + " failed: " + mamRequest, e);
            throw new MAMServicesException(e);
        }
    }

    public Response sendRequest(MAMServices mamServices, NetworkServicesClient client, NetworkServicesRequest mamRequest) {
        return send(mamServices, client, mamRequest);
    }
}
