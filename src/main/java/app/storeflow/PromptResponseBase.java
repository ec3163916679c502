/*
 * Base for prompt responses: an immutable pair of a required prompt response type and an optional
 * exception, which the subclasses extend with a count or text value.
 */
package app.storeflow;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.contracts.ModelContract;
import com.pelvaro.client.Receiver.params.PromptParams;

public class PromptResponseBase extends ModelContract
{
    private final @NonNull
    PromptParams.PromptResponseType responseType;
    private final @Nullable Exception exception;

    public PromptResponseBase(@NonNull final PromptParams.PromptResponseType responseType,
                              @Nullable final Exception exception)
    {
        this.responseType = responseType;
        this.exception = exception;
    }

    public @Nullable Exception getException()
    {
        return this.exception;
    }

    public @NonNull PromptParams.PromptResponseType getResponseType()
    {
        return this.responseType;
    }

    @Override
    @CallSuper
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("BasePromptResponse{" );
        sb.append("mResult=").append(getResponseType());
        if (getException() != null)
        {
            sb.append(", mException=").append(getException());
        }
        sb.append('}');
        return sb.toString();
    }
}
