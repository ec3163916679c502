package app.storeflow;

import com.pelvaro.client.Receiver.contracts.ViewContract;

/**
 * Prompt contract for the PIN of the chosen smart card certificate, with the count of failed
 * attempts so far.
 */
public class CertPasswordRequest extends ViewContract
{
    private final String certHandle;
    private final int failureCount;

    public CertPasswordRequest(final String certHandle, final int failureCount)
    {
        this.certHandle = certHandle;
        this.failureCount = failureCount;
    }

    public String getCertHandle()
    {
        return certHandle;
    }

    public int getFailureCount()
    {
        return failureCount;
    }
}
