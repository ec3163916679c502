/*
 * Checked IOException subtype that checkTrust throws when trust is not granted.
 */
package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

import java.io.IOException;

public class UntrustedHubException extends IOException {
    public UntrustedHubException(String msg) {
        super(msg);
    }
}
