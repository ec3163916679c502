/*
 * Sends requests to a service whose URL comes from the MAMServices endpoint table, looked up by
 * the serviceName passed to the constructor. send resolves the endpoint, writes it onto the
 * request as the complete URL and the service URL, and only then delegates to the
 * GenericServiceClient send.
 */
package com.pelvaro.sdk.mamservices.implementation.services.endpoints;

import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.GenericServiceClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;

import java.io.IOException;
import java.net.URL;

import okhttp3.Response;

public class EndpointService extends GenericServiceClient {
  public EndpointService(String serviceName) {
    super(serviceName);
  }

  @Override
  protected URL resolveUrl(MAMServices mamServices, NetworkServicesRequest mamRequest) {
    return getEndpointUrl(mamServices, mamRequest);
  }

  @Override
  public Response send(MAMServices mamServices, NetworkServicesClient client,
      NetworkServicesRequest mamRequest) {
    URL url = resolveUrl(mamServices, mamRequest);
    // A URL the caller has already set is kept; only the complete URL and the service URL are
    // overwritten with the endpoint.
    if (mamRequest.getUrl() == null) {
      mamRequest.setUrl(url);
    }
    mamRequest.setCompleteUrl(url);
    mamRequest.setServiceUrl(getEndpointUrl(mamServices, mamRequest));
    return super.send(mamServices, client, mamRequest);
  }

protected URL getEndpointUrl(MAMServices mamServices,
      NetworkServicesRequest mamRequest) {
    // A null lookup means the endpoint is not listed. The IOException is wrapped in a
    // MAMServicesException thrown without a throws clause, so it is unchecked and can come from
    // both resolveUrl and the service-URL step.
    URL endpointUrl = mamServices.getServiceEndpointURL(serviceName);
    
    if(endpointUrl == null) {
      logger.error("Service Not Available");
      IOException exception = new IOException("Service Endpoint '" + serviceName + "' is not available");
      MAMServicesException e = new MAMServicesException(exception);
      throw e;
    }
    
    return endpointUrl;
  }
}
