/*
 * Extends UserInputRequest2 with five mutable extras: a resource, a title, a redirect URL, a
 * display name and an auto-select flag. These start null or false and are filled in with setters
 * after construction, so a reader must treat each as possibly unset.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ResolvedStoreRequest extends UserInputRequest2
{
    @Nullable
    private Resource resource = null;
    @Nullable
    private String title = null;
    @Nullable
    private String redirectUrl = null;
    @Nullable
    private String displayName = null;
    /**
     * False unless setAutoSelect(true) is called.
     */
    private boolean autoSelect = false;

    /**
     * Copy constructor: takes the use case, user input and store from another request, but none of
     * the extra fields, even when the source is itself a ResolvedStoreRequest.
     */
    public ResolvedStoreRequest(@NonNull final UserInputRequest2 request)
    {
        this(request.getUsecase(), request.getUserInput(), request.getStore());
    }


    public @Nullable Resource getResource()
    {
        return resource;
    }

    public @Nullable String getRedirectUrl()
    {
        return redirectUrl;
    }

    public @Nullable String getTitle()
    {
        return title;
    }

    public boolean isAutoSelect()
    {
        return autoSelect;
    }

    public @Nullable String getDisplayName()
    {
        return displayName;
    }

    public void setResource(@Nullable final Resource resource)
    {
        this.resource = resource;
    }

    public void setRedirectUrl(@Nullable final String redirectUrl)
    {
        this.redirectUrl = redirectUrl;
    }

    public void setTitle(@Nullable final String title)
    {
        this.title = title;
    }

    public void setAutoSelect(final boolean autoSelect)
    {
        this.autoSelect = autoSelect;
    }

    public void setDisplayName(@Nullable final String displayName)
    {
        this.displayName = displayName;
    }

    public ResolvedStoreRequest(@NonNull final UseCase usecase,
                                @NonNull final String userInput,
                                @Nullable final Store store)
    {
        super(usecase, userInput, store);
    }
}
