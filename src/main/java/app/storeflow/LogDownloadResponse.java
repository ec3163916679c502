/*
 * Result object for a log download: a required Uri, response type and error type, all final and
 * set in one constructor.
 */
package app.storeflow;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class LogDownloadResponse implements UseCase.UseCaseResponse
{
    @NonNull
    private final ResponseType responseType;
    @NonNull
    private final ErrorType error;
    @NonNull private final Uri logUri;

    /**
     * Every argument is required, including the error, so getError never returns null for an
     * instance built as annotated.
     */
    public LogDownloadResponse(@NonNull final Uri logUri,
                               @NonNull final ResponseType responseType,
                               @NonNull final ErrorType error)
    {
        this.logUri = logUri;
        this.responseType = responseType;
        this.error = error;
    }

    public @NonNull ErrorType getError()
    {
        return this.error;
    }

    public @NonNull Uri getLogUri() {
        return this.logUri;
    }

    public @NonNull ResponseType getResponseType()
    {
        return this.responseType;
    }

    /**
     * Reads through the getters and omits the Uri, so the logged text does not show the log
     * location.
     */
    @Override
    public String toString()
    {
        return "LogDownloaderParamsResponse{" +
                ", mResult=" + getResponseType() +
                ", mError=" + getError() +
                '}';
    }
}
