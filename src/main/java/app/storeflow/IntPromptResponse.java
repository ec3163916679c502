/*
 * Prompt response that also carries an integer count. The count is not a constructor argument; it
 * is 0 until setCount is called.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.params.PromptParams;

public class IntPromptResponse extends PromptResponseBase
{
    private int count;

    public IntPromptResponse(@NonNull final PromptParams.PromptResponseType responseType,
                             @Nullable final Exception exception)
    {
        super(responseType, exception);
    }

    public int getCount()
    {
        return this.count;
    }

    public void setCount(final int count)
    {
        this.count = count;
    }
}
