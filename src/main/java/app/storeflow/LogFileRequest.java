/*
 * Use-case request holding a single required log file path as a string; it is fixed at
 * construction and is the only value toString prints.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.usecases.UseCase;

public final class LogFileRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final String logFilePath;

    public LogFileRequest(@NonNull final String logFilePath)
    {
        this.logFilePath = logFilePath;
    }

    public @NonNull String getLogFilePath()
    {
        return this.logFilePath;
    }

    @Override
    public String toString()
    {
        return "Request{" +
                ", mLogFilePath=" + this.logFilePath +
                '}';
    }
}
