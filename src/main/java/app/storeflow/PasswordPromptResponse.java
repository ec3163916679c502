/*
 * Prompt response that also holds an optional text value, null until setText is called; it has the
 * same shape as TextPromptResponse but is a separate type.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.params.PromptParams;

public class PasswordPromptResponse extends PromptResponseBase
{
    @Nullable private String text;

    public PasswordPromptResponse(@NonNull final PromptParams.PromptResponseType responseType,
                                  @Nullable final Exception exception)
    {
        super(responseType, exception);
    }

    public @Nullable String getText()
    {
        return this.text;
    }

    public void setText(@Nullable final String text)
    {
        this.text = text;
    }
}
