/*
 * Decorator for LogonCallback that forwards every call to the wrapped callback, adding log lines
 * and timing each call with an OperationTimer. The duration is logged in a finally block, so it
 * appears even when the delegate throws. The logs avoid credential values: setCredential logs only
 * whether each argument is null, and buildCredentialMap logs requirement descriptions, the types
 * of auto-fulfilled credentials and the keys of the returned map. Results and exceptions from the
 * delegate pass through unchanged.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import app.auth2.GenericFormsConfig;

import java.util.ArrayList;

public class TracingRequirementsFulfiller implements LogonCallback
{

    private LogonCallback delegate;

    public TracingRequirementsFulfiller(LogonCallback requirementsFulfiller)
    {
        delegate = requirementsFulfiller;
    }

    /**
     * Reduces a value to "null" or "set" so that only its presence reaches the log.
     */
    private String describeSecret(String secret)
    {
        return secret == null ? "null" : "set";
    }

    /**
     * One requirement per line, each using that requirement's own toString, and every line ends
     * with a newline. An empty array gives an empty string.
     */
    private String formatRequirements(GenericFormsRequirement[] requirements)
    {
        StringBuffer reqStr = new StringBuffer();

        for (GenericFormsRequirement req : requirements)
        {
            reqStr.append(req.toString());
            reqStr.append("\n");
        }

        return reqStr.toString();
    }

    @Override
    public String promptCredential(String dialogXml, String screenName, String jsonFormFooter)
            throws AuthManException
    {
        // Stays null only if the delegate throws, in which case the exception propagates and this
        // value is never returned.
        String jsonForm = null;
        OperationTimer timer = new OperationTimer("TracingAuthRequirementsFulfiller.fulfillWebViewRequirement");
        try
        {
            jsonForm = delegate.promptCredential(dialogXml, screenName, jsonFormFooter);
            AuthUtils.logTrace("TracingAuthRequirementsFulfiller.fulfillWebViewRequirement return a result");
        }
        finally
        {
            timer.logDuration();
        }

        return jsonForm;
    }

    @Override
    public CredentialMap buildCredentialMap(GenericFormsConfig config) throws AuthManException
    {
        CredentialMap creds;

        OperationTimer timer = new OperationTimer("TracingAuthRequirementsFulfiller.fulfillAuthRequirements");
        try {

            GenericFormsRequirement[] reqs = config.getRequirements();

            // Collects the credential types of requirements marked for auto-fulfilment, purely for
            // the log line below.
            ArrayList<String> others = new ArrayList<>();

            for(GenericFormsRequirement req : reqs) {

                if(req.m_AutoFulfill)
                    others.add(req.credential.type);
            }

            String formattedRequirements = formatRequirements(reqs);
            AuthUtils.logFormattedInfo("TracingAuthRequirementsFulfiller.fulfillAuthRequirements requirements:\n%s", formattedRequirements);
            AuthUtils.logFormattedInfo("TracingAuthRequirementsFulfiller.fulfillAuthRequirements autoFulfillCreds=%s", others);

            creds = delegate.buildCredentialMap(config);

            // Only the keys of the returned map are logged, never the values.
            AuthUtils.logFormattedInfo("TracingAuthRequirementsFulfiller.fulfillAuthRequirements returned map with keys: %s", creds.getKeys());
            AuthUtils.logTrace("TracingAuthRequirementsFulfiller.fulfillAuthRequirements completed.");
        }
        finally
        {
            timer.logDuration();
        }

        return creds;
    }

    @Override
    public void onCancel()
    {
        OperationTimer timer = new OperationTimer("TracingAuthRequirementsFulfiller.erasePassword");
        try
        {
            AuthUtils.logTrace("TracingAuthRequirementsFulfiller.erasePassword");
            delegate.onCancel();
        }
        finally
        {
            timer.logDuration();
        }
    }

    @Override
    public void setCredential(String protocolType, String protocolValue)
    {
        OperationTimer timer = new OperationTimer("TracingAuthRequirementsFulfiller.onlineAuthSucceeded");
        try
        {
            // Both arguments are reduced to "null" or "set" before logging, whatever the message
            // labels say.
            AuthUtils.logFormattedInfo("TracingAuthRequirementsFulfiller.onlineAuthSucceeded username=<%s> password=<%s>",
                    describeSecret(protocolType),
                    describeSecret(protocolValue));
            delegate.setCredential(protocolType, protocolValue);
        }
        finally
        {
            timer.logDuration();
        }
    }

    @Override
    public void onRetry()
    {
        // Unlike the other methods, the timer is started and the trace line written before the try
        // block, so only the delegate call sits inside it.
        OperationTimer timer = new OperationTimer("TracingAuthRequirementsFulfiller.onlineAuthStarting");
        AuthUtils.logTrace("TracingAuthRequirementsFulfiller.onlineAuthStarting");
        try
        {
            delegate.onRetry();
        }
        finally
        {
            timer.logDuration();
        }
    }

    @Override
    public void onComplete()
    {
        OperationTimer timer = new OperationTimer("TracingAuthRequirementsFulfiller.onlineAuthFinished");
        try
        {
            AuthUtils.logTrace("TracingAuthRequirementsFulfiller.onlineAuthFinished");
            delegate.onComplete();
        }
        finally
        {
            timer.logDuration();
        }
    }

    @Override
    public void onError(AuthManException exception)
    {
        OperationTimer timer = new OperationTimer("TracingAuthRequirementsFulfiller.onlineAuthFailed");
        try
        {
            // The exception is logged using its string form before it is forwarded.
            AuthUtils.logFormattedInfo("TracingAuthRequirementsFulfiller.onlineAuthFailed Exception: %s", exception);
            delegate.onError(exception);
        }
        finally
        {
            timer.logDuration();
        }
    }
}
