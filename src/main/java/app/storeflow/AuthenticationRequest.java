/*
 * Describes an authentication attempt for a use case: which kind of authentication, an optional
 * address and an optional store to prefer. Only the retry count can change after construction.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class AuthenticationRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final AuthType authType;
    @Nullable
    private final String address;
    /**
     * Starts at -1 and keeps that value until setRetryCount is called, so a caller sees -1 for a
     * request whose count was never set.
     */
    private int retryCount = -1;

    private final
    @Nullable
    Store preferredStore;

    public AuthenticationRequest(@NonNull final AuthType authType,
                                 @Nullable final String address,
                                 @Nullable final Store preferredStore)
    {
        this.authType = authType;
        this.address = address;
        this.preferredStore = preferredStore;
    }

    public @Nullable String getAddress()
    {
        return address;
    }

    public @NonNull AuthType getAuthType()
    {
        return authType;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void setRetryCount(final int retryCount)
    {
        this.retryCount = retryCount;
    }

    /**
     * Leaves out the retry count and inserts newline characters between parts, so the text spans
     * several lines in a log.
     */
    @Override
    public String toString()
    {
        return "Request{" +
                ", mAddress='" + address + '\'' +
                ", mPreferredStore=" + preferredStore +
                '\n' +
                ", AuthType=" + authType +
                "\n\n" +
                '}';
    }
}
