/*
 * Carries the outcome of an authentication step back from a use case: a response type, the address
 * it concerns, and either an error or a credential. The two shorter constructors both funnel into
 * the four-argument one, so every instance is built there, and every field is final.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.credential.Credential;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class AuthResponse implements UseCase.UseCaseResponse
{
    @NonNull
    private final ResponseType responseType;
    @NonNull
    private final
    String address;
    @Nullable
    private final ErrorType error;
    @Nullable
    private final Credential credential;

    /**
     * Error shortcut: fixes the response type to ResponseType.ERROR and leaves the credential
     * null, so a caller reading an error response should expect getCredential to return null.
     */
    public AuthResponse(@NonNull final ErrorType error,
                        @NonNull final String address)
    {

        this(ResponseType.ERROR, error, address, null);
    }

    /**
     * Non-error shortcut: passes a null error, so getError returns null for any response built
     * this way, whatever response type is given.
     */
    public AuthResponse(@NonNull final ResponseType responseType,
                        @NonNull final String address,
                        @Nullable final Credential credential)
    {

        this(responseType, null, address, credential);
    }

    public AuthResponse(@NonNull final ResponseType responseType,
                        @Nullable final ErrorType error,
                        @NonNull final String address,
                        @Nullable final Credential credential)
    {
        this.responseType = responseType;
        this.error = error;
        this.address = address;
        this.credential = credential;
    }

    public @NonNull String getAddress()
    {
        return this.address;
    }

    public @Nullable Credential getCredential()
    {
        return this.credential;
    }

    public @Nullable ErrorType getError()
    {
        return this.error;
    }

    public @NonNull ResponseType getResponseType()
    {
        return this.responseType;
    }

    @Override
    public String toString()
    {
        return "Response{" +
                "mResult=" + this.responseType +
                ", mAddress='" + this.address + '\'' +
                ", mError=" + this.error +
                ", mCredential=" + this.credential +
                '}';
    }
}
