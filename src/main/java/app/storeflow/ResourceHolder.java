/*
 * View contract wrapping one required Resource, set once in the constructor and returned unchanged
 * by getResource.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.contracts.ViewContract;
import com.pelvaro.client.Receiver.repository.stores.Resource;

public final class ResourceHolder extends ViewContract
{
    private final Resource resource;

    public ResourceHolder(@NonNull final Resource resource)
    {
        this.resource = resource;
    }

    public @NonNull Resource getResource()
    {
        return this.resource;
    }
}
