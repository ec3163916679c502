package com.pelvaro.rtme;

/**
 * Receives events from MediaEngineService.
 */
public interface MediaEngineServiceDelegate
{

    /**
     * @param rmepMessage - outgoing RMEP message
     */
    void onOutgoingRmepMessage(String rmepMessage);

    /**
     * called when the native media engine has shut down
     */
    void onShutdown();
}
