/*
 * View contract holding a nullable set of strings and an integer count. The two-argument
 * constructor delegates to the count-only one and then assigns the set, so with the count-only
 * constructor the set stays null.
 */
package app.storeflow;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.contracts.ViewContract;

import java.util.Set;

public class StringSetHolder extends ViewContract
{
    @Nullable
    private Set<String> values;
    private final int count;

    public StringSetHolder(@Nullable final Set<String> values, final int count)
    {
        this(count);
        this.values = values;
    }

    public @Nullable Set<String> getValues(@NonNull final Context context)
    {
        return this.values;
    }

    public int getCount()
    {
        return count;
    }

    public StringSetHolder(final int count)
    {
        this.count = count;
    }
}
