package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.LocalizedStrings;

import java.io.IOException;

/**
 * Signals an SSL library problem; the message is looked up by its key.
 */
public class SSLLibraryException extends IOException {
    
    final private String messageKey;
    final private Throwable originalProblem;
            
    public SSLLibraryException(String messageKey, Throwable originalProblem) {
        super(originalProblem);
        this.messageKey = messageKey;
        // The cause is kept in this field and is also passed to IOException, so getCause()
        // returns it.
        this.originalProblem = originalProblem;
    }
    
    @Override
    public String getMessage() {
        // The message is looked up in the current bundle on every call. The bundle's lookup
        // decides what happens when the key is missing.
        return LocalizedStrings.getBundle().getString(messageKey);
    }

    public String getUserLocalizedMessage() {
        return getMessage();
    }
}
