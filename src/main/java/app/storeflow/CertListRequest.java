package app.storeflow;

import com.pelvaro.client.Receiver.contracts.ViewContract;

/**
 * Prompt contract for choosing one of several smart card certificates, with the count of failed
 * PIN attempts so far.
 */
public class CertListRequest extends ViewContract
{
    private final String[] certHandles;
    private final int failureCount;

    public CertListRequest(final String[] certHandles, final int failureCount)
    {
        this.certHandles = certHandles;
        this.failureCount = failureCount;
    }

    public String[] getCertHandles()
    {
        return certHandles;
    }

    public int getFailureCount()
    {
        return failureCount;
    }
}
