/*
 * Resolves a PNA launch into ICA content returned as response details. addResource validates the
 * request, turns the request title into the launch URI and requires a redirect URL. It then calls
 * resolveResourceUrl, which runs the shared PNA ICA request against both. On success the result is
 * set true and the ICA text goes into the response details.
 */
package pna.service;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

import java.net.URI;

public class PnaIcaResourceService extends ApiService implements IApiService.ResourceApi {

    /**
     * Wraps executePnaIcaRequest with no resource or XML data, and turns an empty answer into null
     * so the caller has one failure check.
     */
    private String resolveResourceUrl(PnaStore store,  String redirectUrl, URI rawUrl ) {

        String output = executePnaIcaRequest(store, redirectUrl, null, rawUrl, null);

        if (output == null || output.isEmpty()) return null;

        return output;
    }

    @Override
    public ErrorResponseWithDetails addResource(ResolvedStoreRequest request) {
        this.setRequest(request);
        ErrorType error = validateRequest(request);
        if (error != null) {
            super.setResult(false, error);
            return createResourceResponse(request);
        }

        PnaStore store = null;
        if (request.getStore() instanceof PnaStore) {
            store = (PnaStore) request.getStore();
        }

        // The request title carries the launch address here; if it cannot be turned into a URI,
        // the launch-URI error is reported.
        URI launchUri = UrlUtils.toUri(request.getTitle());
        if (launchUri == null) {
            super.setResult(false, ErrorType.ERROR_PNA_ICA_LAUNCH_URI_NULL);
            return createResourceResponse(request);
        }

        String redirectUrl = request.getRedirectUrl();
        if (redirectUrl == null) {
            super.setResult(false, ErrorType.ERROR_PNA_ICA_RESOURCE_NULL);
            return createResourceResponse(request);
        }

        String destination;

        destination = resolveResourceUrl(store, redirectUrl, launchUri);

        // A null destination returns without setting a result here, leaving whatever the ICA
        // request recorded.
        if (destination == null) {
            return createResourceResponse(request);
        }

        super.setResult(true, null);
        ErrorResponseWithDetails response = createResourceResponse(request);
        // Details are set only on the success response, after setResult(true) has picked
        // ICA_FOUND.
        response.setDetails(destination);

        return response;
    }

    @Override
    protected ErrorType createError(ServiceErrorType type) {
        ErrorType errorType = null;
        switch (type) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_PNA_ICA_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_PNA_ICA_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_PNA_ICA_INVALID_REQUEST;
                break;
        }
        return errorType;
    }

    @Override
    protected ResponseType createResponseType(boolean status) {
        if (status) return ResponseType.ICA_FOUND;
        return ResponseType.ICA_NOT_FOUND;
    }
}
