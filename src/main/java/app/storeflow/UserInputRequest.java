/*
 * Minimal use-case request holding one required user input string, set in the constructor and
 * returned by getUserInput.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.usecases.UseCase;

public class UserInputRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final String userInput;

    public UserInputRequest(@NonNull final String userInput)
    {
        this.userInput = userInput;
    }

    public @NonNull String getUserInput()
    {
        return userInput;
    }
}
