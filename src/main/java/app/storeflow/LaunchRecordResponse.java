package app.storeflow;

import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Outcome of a record-launch request: the HTTP status, or 0 with the exception when no response came.
 */
public class LaunchRecordResponse implements UseCase.UseCaseResponse
{
    private final int status;
    private final Exception exception;

    public LaunchRecordResponse(int status)
    {
        this(status, null);
    }

    public LaunchRecordResponse(int status, Exception exception)
    {
        this.status = status;
        this.exception = exception;
    }

    public int getStatus()
    {
        return status;
    }

    public Exception getException()
    {
        return exception;
    }

    @Override
    public String toString()
    {
        return "LaunchRecordResponse{status=" + status + ", exception=" + exception + '}';
    }
}
