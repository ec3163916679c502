/*
 * Callback through which each message parsed by RmepHandlerThread is passed to a consumer such as
 * WindowManager.
 */
package com.pelvaro.hdxrtme.videomixingoverlayclient;

import com.pelvaro.rtme.RmepMessage;

public interface IRmepMessageHandler {
    void handleMessage(RmepMessage message);
}
