/*
 * Use-case request holding the user's input, an optional user name and two flags, forced and
 * remembered, that are set once and read through getters.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.usecases.UseCase;

public final class CredentialRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final String userInput;
    @Nullable
    private final String firstName = null;
    @Nullable
    private final String lastName = null;
    /**
     * May be null when the caller has no user name; the constructor is its only writer.
     */
    @Nullable
    private String userName;

    /**
     * Package-private, so classes in app.storeflow can read the flags directly as well as through
     * isForced and isRemembered.
     */
    final boolean forced;
    final boolean remembered;

    public CredentialRequest(@NonNull final String userInput,
                             @Nullable final String userName,
                             final boolean forced,
                             final boolean remembered)
    {
        this.userInput = userInput;
        this.userName = userName;
        this.forced = forced;
        this.remembered = remembered;
    }

    public boolean isForced()
    {
        return this.forced;
    }

    public boolean isRemembered()
    {
        return this.remembered;
    }

    public @NonNull String getUserInput()
    {
        return this.userInput;
    }

    public @Nullable String  getUserName()
    {
        return this.userName;
    }

    @Override
    public String toString()
    {
        return "Request{" +
                "mUserInput='" + this.userInput + '\'' +
                "mFirstName='" + this.firstName + '\'' +
                "mLastName='" + this.lastName + '\'' +
                '}';
    }
}
