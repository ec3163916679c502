/*
 * Turns a configuration response callback into a single completion Runnable. The listener runs
 * once for each response, whether it succeeds or fails. Errors are logged with the response before
 * the listener runs, so callers learn only that the request finished.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;

import app.callback.UnhandledResponseCallback;

public class ListenerResultCallback extends UnhandledResponseCallback
{
    private static final String TAG = "ListenerResultCallback";
    private final Logger logger;
    private final Runnable onCompletedListener;

    public ListenerResultCallback(Logger logger, Runnable onCompletedListener)
    {
        this.logger = logger;
        this.onCompletedListener = onCompletedListener;
    }

    @Override
    public void handleResponse(ConfigurationResponse response)
    {
        onCompletedListener.run();
    }

    @Override
    public void reportError(ConfigurationResponse response)
    {
        logger.e(TAG, "reportError: " + response);
        onCompletedListener.run();
    }
}
