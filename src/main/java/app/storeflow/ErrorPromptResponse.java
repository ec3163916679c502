/*
 * Prompt response adding nothing to PromptResponseBase; it forwards the response type and optional
 * exception, so only its class distinguishes it.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.params.PromptParams;

public class ErrorPromptResponse extends PromptResponseBase
{
    public ErrorPromptResponse(@NonNull final PromptParams.PromptResponseType responseType,
                               @Nullable final Exception exception)
    {
        super(responseType, exception);
    }
}
