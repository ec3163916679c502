package app.storeflow;

import com.pelvaro.client.Receiver.usecases.UseCase;

import java.net.URL;

/**
 * Request of RecordLaunchUseCase: the resource's record-launch URL and the id of its store.
 */
public class RecordLaunchParams implements UseCase.UseCaseRequest
{
    private final URL url;
    private final String store;

    public RecordLaunchParams(URL url, String store)
    {
        this.url = url;
        this.store = store;
    }

    public URL getUrl()
    {
        return url;
    }

    public String getStore()
    {
        return store;
    }
}
