/*
 * Model object reporting what happened to a Resource: the resource, a ResourceResponseType and an
 * optional exception, all final.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.contracts.ModelContract;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Resource.ResourceResponseType;

public class ResourceResponse extends ModelContract {

    @NonNull
    private final Resource resource;

    @NonNull
    private final ResourceResponseType responseType;

    @Nullable
    private final Exception exception;

    /**
     * Resource and response type are required; null is accepted for the exception.
     */
    public ResourceResponse(@NonNull final Resource resource,
                            @NonNull final ResourceResponseType responseType,
                            @Nullable final Exception exception)
    {
        this.responseType = responseType;
        this.exception = exception;
        this.resource = resource;
    }

    public @NonNull Resource getResource() {
        return this.resource;
    }

    public @NonNull ResourceResponseType getResponseType()
    {
        return this.responseType;
    }

    /**
     * Prints the response type and exception but not the resource; a missing exception shows as
     * null.
     */
    @Override
    public String toString()
    {
        return "ResourceResponse{" +
                "mResult=" + this.responseType + ", " +
                "mException=" + this.exception + '}';
    }
}
