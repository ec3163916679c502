/*
 * View contract exposing a single label string through getLabel.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.contracts.ViewContract;

public final class LabelHolder extends ViewContract
{
    @NonNull
    private String label;

    public @NonNull String getLabel()
    {
        return label;
    }
}
