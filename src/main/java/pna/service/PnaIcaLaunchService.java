/*
 * Launch service for PNA resources on top of BaseResourceService. addResource refuses stores that
 * are not PnaStore or have no secondary URI, then hands off to the base class. resolveIca posts
 * the XML data to that secondary URI and stores the ICA text it gets back as the resource label.
 * The other overrides supply PNA-specific error and response types.
 */
package pna.service;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaResource;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

import resourceapi.BaseResourceService;

public class PnaIcaLaunchService extends BaseResourceService {

    @Override
    public ErrorResponseWithDetails addResource(ResolvedStoreRequest request) {
        PnaStore store = null;
        if (request.getStore() instanceof PnaStore) {
            store = (PnaStore) request.getStore();
        }
        // A non-PNA store and a missing secondary URI both give the same launch-URI error, because
        // the ICA request in resolveIca is sent to that URI.
        if (store == null || store.getSecondaryUri() == null) {
            this.setResult(false, ErrorType.ERROR_PNA_ICA_LAUNCH_URI_NULL);
            return createResourceResponse(request);
        }

        return super.addResource(request);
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

    @Override
    public int resolveIca(Store store, Resource resource, String xmlData) {

        PnaStore pnaStore = (PnaStore) store;
        PnaResource pnaResource = (PnaResource) resource;

        String icaSource = executePnaIcaRequest(pnaStore, null, pnaResource, pnaStore.getSecondaryUri(), xmlData);

        if (icaSource == null || icaSource.isEmpty()) return -1;
        pnaResource.setLabel(icaSource);
        return 0;
    }

    @Override
    public ErrorType getInvalidResourceTypeError() {
        return ErrorType.ERROR_PNA_ICA_RESOURCE_INVALID_TYPE;
    }

    @Override
    public ErrorType getNullResourceError() {
        return ErrorType.ERROR_PNA_ICA_RESOURCE_NULL;
    }

    @Override
    public boolean isSupportedResource(Resource resource) {
        // Assuming instanceof will always imply null check as well.
        return (resource instanceof PnaResource);
    }
}
