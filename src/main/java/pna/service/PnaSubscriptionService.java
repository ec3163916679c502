/*
 * Pins or unpins a PNA resource for its store by adding it to, or removing it from, the resource
 * repository. addResource validates the request, checks that the resource is a PnaResource, and
 * calls updateSubscription with the request's auto-select flag. Only when the repository call
 * returns a non-negative value is the resource's pinned flag set to match and success recorded.
 */
package pna.service;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.ResourceRepositoryImpl;
import com.pelvaro.client.Receiver.repository.stores.PnaResource;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

public class PnaSubscriptionService extends ApiService implements IApiService.ResourceApi {

    /**
     * autoSelect true adds the resource to the store's favourites (as for a StoreFront store's
     * subscription), false removes it. A null autoSelect throws on unboxing.
     */
    private int updateSubscription(Store pnaStore, PnaResource pnaResource, Boolean autoSelect) {
        String resourceId = pnaResource.getResourceId();
        // The store's session name and the resource id identify the entry in the repository.
        String sessionName = pnaStore.getSessionName();

        // The repository result is returned as is, for addResource to test against zero.
        return autoSelect ? ResourceRepositoryImpl.getInstance().updateResource(pnaStore, sessionName, resourceId)
                : ResourceRepositoryImpl.getInstance().deleteResource(pnaStore, sessionName, resourceId);
    }

    @Override
    public ErrorResponseWithDetails addResource(ResolvedStoreRequest request) {
        // The request is stored before validation, so the response refers to it even when the
        // request is rejected.
        setRequest(request);
        ErrorType result = validateRequest(request);

        if (result != null) {
            setResult(false, result);
            return createResourceResponse(request);
        }

        Resource resource = request.getResource();
        if (resource == null) {
            setResult(false, ErrorType.ERROR_PNA_SUBSCRITPION_RESOURCE_NULL);
            return createResourceResponse(request);
        }

        // Only a PnaResource carries the resource id used by updateSubscription; other kinds are
        // rejected before any repository change.
        if (!(resource instanceof PnaResource)) {
            setResult(false, ErrorType.ERROR_PNA_SUBSCRITPION_RESOURCE_INVALID);
            return createResourceResponse(request);
        }

        Store store = request.getStore();

        // The pinned flag is set only after the repository call succeeds.
        int updateResult = updateSubscription(store, (PnaResource) resource, request.isAutoSelect());
        // The repository gives a row id or count, or -1 on failure.
        if (updateResult < 0) {
            setResult(false, ErrorType.ERROR_PNA_SUBSCRITPION_INVALID_REQUEST);
            return createResourceResponse(request);
        }
        // On failure the return above skips this line, so the pinned flag keeps its previous
        // value.
        resource.setPinned(request.isAutoSelect());

        super.setResult(true, null);
        return createResourceResponse(request);
    }

    @Override
    protected ErrorType createError(ServiceErrorType type) {
        // A null store and a missing store URL get their own codes; any other validation kind
        // becomes ERROR_PNA_SUBSCRITPION_INVALID_REQUEST.
        ErrorType errorType = null;

        switch (type) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_PNA_SUBSCRITPION_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_PNA_SUBSCRITPION_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_PNA_SUBSCRITPION_INVALID_REQUEST;
                break;
        }

        return errorType;
    }

    @Override
    protected ResponseType createResponseType(boolean status) {

        if (status) return ResponseType.PNA_SUBSCRIPTION_SUCCESSFULL;
        return ResponseType.PNA_SUBSCRIPTION_FAILED;
    }
}
