package resourceapi;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

/**
 * Shared flow of the services that fetch what a resource needs for its launch: the request and
 * its resource are checked, then the subclass resolves the resource.
 */
public abstract class BaseResourceService extends ApiService implements IApiService.ResourceApi
{
    @Override
    public ErrorResponseWithDetails addResource(ResolvedStoreRequest request)
    {
        setRequest(request);
        ErrorType error = validateRequest(request);
        Resource resource = request.getResource();
        if (error == null && resource == null)
        {
            error = getNullResourceError();
        }
        else if (error == null && !isSupportedResource(resource))
        {
            error = getInvalidResourceTypeError();
        }
        if (error != null)
        {
            setResult(false, error);
        }
        else if (resolveIca(request.getStore(), resource, request.getResult()) == 0)
        {
            setResult(true, null);
        }
        else if (errorType == null)
        {
            // The subclass gave no reason of its own.
            setResult(false, createError(ServiceErrorType.REQUEST_NULL));
        }
        return createResourceResponse(request);
    }

    /** Returns 0 once the resource holds what its launch needs, -1 otherwise. */
    public abstract int resolveIca(Store store, Resource resource, String token);

    public abstract boolean isSupportedResource(Resource resource);

    public abstract ErrorType getInvalidResourceTypeError();

    public abstract ErrorType getNullResourceError();
}
