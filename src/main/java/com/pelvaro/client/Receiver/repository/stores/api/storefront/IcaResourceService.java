/*
 * Loads the ICA document for one StoreFront resource and attaches it to that resource. The class
 * plugs into BaseResourceService through overrides. isSupportedResource admits only SfResource
 * instances, and the two error getters supply the ErrorType for a resource of the wrong type or a
 * missing one. resolveIca does the work and returns 0 on success or -1 on failure. It reads the
 * store title through getRequest(), so the request must be set before it runs.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.util.UrlUtils;

import resourceapi.BaseResourceService;

import java.net.URI;

/**
 * Loads the ICA document of one StoreFront resource.
 */
public class IcaResourceService extends BaseResourceService {
    @Override
    protected ErrorType createError(ServiceErrorType errorType) {
        // Maps generic validation errors to the ICA error group.
        switch (errorType) {
            case STORE_NULL:
                return ErrorType.ERROR_SF_ICA_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_ICA_NO_STORE_URL;
            default:
                return ErrorType.ERROR_SF_ICA_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType createResponseType(boolean result) {
        return result ? ResponseType.ICA_FOUND : ResponseType.ICA_NOT_FOUND;
    }

    /**
     * Turns the resource's launch URL into a URI, fetches the ICA document with the given token
     * and attaches it to the resource.
     */
    @Override
    public int resolveIca(Store store, Resource resource, String token) {
        // The cast relies on isSupportedResource(), which only lets SfResource instances through.
        SfResource sFResource = (SfResource) resource;

        // A missing launch URL and one that toUri cannot convert both end as
        // ERROR_SF_ICA_LAUNCH_URI_NULL.
        URI uri = sFResource.getLaunchUrl2() != null ? UrlUtils.toUri(sFResource.getLaunchUrl2().toExternalForm()) : null;
        if (uri == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_LAUNCH_URI_NULL);
            return -1;
        }

        final SFICADocument icaDocument = executeSfIcaRequest(uri, getRequest().getStore().getTitle(), token);
        // Returns -1 without a further setResult call of its own.
        if (icaDocument == null) {
            return -1;
        }

        // The document is kept on the resource, and 0 reports success to the caller.
        sFResource.setDocument(icaDocument);
        return 0;
    }

    @Override
    public ErrorType getInvalidResourceTypeError() {
        return ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE;
    }

    @Override
    public ErrorType getNullResourceError() {
        return ErrorType.ERROR_SF_ICA_RESOURCE_NULL;
    }

    /**
     * Gatekeeper for resolveIca's cast: anything other than an SfResource is rejected.
     */
    @Override
    public boolean isSupportedResource(Resource resource) {
        return (resource instanceof SfResource);
    }
}
