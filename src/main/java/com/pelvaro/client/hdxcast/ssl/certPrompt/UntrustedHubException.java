/*
 * IOException raised when the trust prompt ends without OK or neutral.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

import java.io.IOException;

public class UntrustedHubException extends IOException {
    public UntrustedHubException(String detailMessage) {
        super(detailMessage);
    }
}
