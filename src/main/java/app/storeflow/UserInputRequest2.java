/*
 * Use-case request carrying the use case, the user's input and an optional store, plus mutable
 * state: an enabled flag and a result string, next to a remembered flag set only at construction.
 * ExtendedRequest builds on it.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class UserInputRequest2 implements UseCase.UseCaseRequest {
    private final UseCase usecase;
    private final String userInput;
    private String result;
    private boolean remembered;
    /**
     * Starts true for both constructors; only setEnabled changes it.
     */
    private boolean enabled = true;
    private Store store;

    public UserInputRequest2(final UseCase usecase, final String userInput, final Store store, final boolean remembered) {
        this.store = store;
        this.userInput = userInput;
        this.usecase = usecase;
        this.remembered = remembered;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRemembered()
    {
        return this.remembered;
    }

    public Store getStore() {
        return store;
    }

    public String getResult()
    {
        return result;
    }

    public UseCase getUsecase() {
        return usecase;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setResult(final String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Request{");
        // Needs a non-null usecase, since its class is printed; the store part is added only when
        // a store is set.
        sb.append("Usecase=").append(getUsecase().getClass()).append(", ");

        sb.append("mUserInput='").append(userInput).append('\'');
        if (getStore() != null) {
            sb.append(", mStore=").append(getStore().toString());
        }

        sb.append('}');
        return sb.toString();
    }

    /**
     * Three-argument form for requests that are not remembered; it matches the four-argument
     * constructor called with remembered false.
     */
    public UserInputRequest2(final UseCase usecase, final String userInput, final Store store){
        this.store = store;
        this.userInput = userInput;
        this.usecase = usecase;
        this.remembered = false;
    }
}
