/*
 * Resolves a launch request into ICA file content. launch validates the request and requires a
 * title, which is then read as the launch URI. fetchLaunchDocument turns that URI into an
 * SFICADocument through the inherited executeSfIcaRequest. The document's ICA text is attached to
 * the response as details, and success is recorded only on that path.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

import java.net.URI;

/**
 * Fetches the ICA document for the launch URL of a request.
 */
public class IcaLaunchService extends ApiService {

    /**
     * Returns null after recording ERROR_SF_ICA_LAUNCH_URI_NULL when the title cannot be turned
     * into a URI; the request's store title goes to executeSfIcaRequest as the second argument.
     */
    private SFICADocument fetchLaunchDocument(String title) {
        URI uri = UrlUtils.toUri(title);
        if (uri == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_LAUNCH_URI_NULL);
            return null;
        }
        return executeSfIcaRequest(uri, getRequest().getStore().getTitle(), null);
    }

    @Override
    protected ErrorType createError(ServiceErrorType errorType) {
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

    public ErrorResponseWithDetails launch(ResolvedStoreRequest input) {
        setRequest(input);
        ErrorType errorType = validateRequest(input);
        if (errorType != null) {
            setResult(false, errorType);
            return createResourceResponse(input);
        }

        // The request's title carries the launch URL, not a display name.
        String title = input.getTitle();
        if (title == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_RESOURCE_NULL);
            return createResourceResponse(input);
        }

        // A failed fetch has recorded its own error.
        SFICADocument doc = fetchLaunchDocument(title);
        if (doc == null) {
            return createResourceResponse(input);
        }

        // The ICA content from the fetched document is attached to the response as its details.
        ErrorResponseWithDetails response = createResourceResponse(input);
        response.setDetails(doc.getIca());
        setResult(true, null);
        return response;
    }
}
