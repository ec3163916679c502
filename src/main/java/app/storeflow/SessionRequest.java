/*
 * Use-case request for a session, holding a label, an address and the user input, plus a request
 * ID made when the object is built.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.usecases.UseCase;

import java.util.Locale;
import java.util.UUID;

public class SessionRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final String userInput;
    @NonNull
    private final String requestId;
    @NonNull
    private final String label;
    @NonNull
    private final String address;

    public SessionRequest(@NonNull final UseCase usecase,
                          @NonNull final String label,
                          @NonNull final String address,
                          @NonNull final String userInput)
    {
        this.address = address;
        this.userInput = userInput;
        this.label = label;
        // Each instance gets a fresh random UUID in upper case, so two requests with the same
        // inputs still differ by ID; Locale.ENGLISH keeps the case mapping independent of the
        // device locale.
        this.requestId = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
    }

    public @NonNull String getUserInput()
    {
        return this.userInput;
    }

    public @NonNull String getAddress()
    {
        return this.address;
    }

    public @NonNull String getRequestId()
    {
        return this.requestId;
    }

    public @NonNull String getLabel()
    {
        return this.label;
    }
}
