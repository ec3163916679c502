/*
 * Describes a request to a URL: the URL, the user input, a keep-alive flag, an optional use-case
 * queue and gateway, and a request ID. It can be built from a StoreParamsResponse, whose user
 * input, queue and gateway it copies, or from explicit values; all fields are final.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.net.URL;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

public class UrlRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final URL url;
    @NonNull
    private final String userInput;
    private final boolean keepAlive;
    @Nullable
    private final Queue<UseCase> queue;
    @Nullable
    private final Gateway gateway;
    @NonNull
    private final String requestId;

    /**
     * Uses the caller's request ID rather than making one, so a request built this way can share
     * an ID with an earlier one.
     */
    public UrlRequest(@NonNull final URL url,
                      @NonNull final StoreParamsResponse response,
                      final boolean keepAlive,
                      @NonNull final String requestId)
    {
        this(url,
                response.getUserInput(),
                keepAlive,
                response.getQueue(),
                response.getGateway(),
                requestId);
    }

    public UrlRequest(@NonNull final URL url,
                      @NonNull final String userInput,
                      final boolean keepAlive,
                      @Nullable final Queue<UseCase> queue,
                      @Nullable final Gateway gateway)
    {
        this.url = url;
        this.userInput = userInput;
        this.keepAlive = keepAlive;
        this.queue = queue;
        this.gateway = gateway;
        // This is the only constructor that generates an ID: a random UUID upper-cased with
        // Locale.ENGLISH, so the value does not depend on the device's default locale.
        this.requestId = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
    }

    public UrlRequest(@NonNull final URL url,
                      @NonNull final String userInput,
                      final boolean keepAlive,
                      @Nullable final Queue<UseCase> queue,
                      @Nullable final Gateway gateway,
                      @NonNull final String requestId)
    {
        this.url = url;
        this.userInput = userInput;
        this.queue = queue;
        this.gateway = gateway;
        this.keepAlive = keepAlive;
        // Assigns the same fields as the five-argument constructor but takes the ID as given
        // instead of generating it.
        this.requestId = requestId;
    }

    public @Nullable Gateway getGateway()
    {
        return gateway;
    }

    public @Nullable Queue<UseCase> getQueue()
    {
        return queue;
    }

    public boolean isKeepAlive()
    {
        return keepAlive;
    }

    public @NonNull String getRequestId()
    {
        return requestId;
    }

    public @NonNull URL getUrl()
    {
        return url;
    }

    public @NonNull String getUserInput()
    {
        return userInput;
    }

    /**
     * Prints only the URL and user input; the queue, gateway, keep-alive flag and ID are left out.
     */
    @Override
    public String toString()
    {
        return "DParamsRequest{" +
                "mUrl=" + url +
                ", mUserInput='" + userInput + '\'' +
                '}';
    }
}
