/*
 * Checked exception for the key-exchange code that keeps an optional cause in its own field. The
 * message gets the cause's text appended, and printStackTrace prints the cause's trace in place of
 * its own when a cause is set.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import java.io.PrintStream;

class CryptoException extends Exception {
    private final Throwable reason;
    
    public CryptoException(final String text) {
        super(text);
        this.reason = null;
    }
    
    public CryptoException(final String text, final Throwable throwable) {
        // The cause is not passed to super, so getCause() stays null.
        super(message(text, throwable));
        this.reason = throwable;
    }
    
    /**
     * Example: text Key agreement failed with a cause gives that text, a colon and space, then the
     * cause's toString(); a null cause leaves the text alone.
     */
    private static String message(final String s, final Throwable t) {
        if (t == null) {
            return s;
        }
        return s + ": " + t;
    }
    
    @Override
    public void printStackTrace() {
        this.printStackTrace(System.err);
    }
    
    @Override
    public void printStackTrace(final PrintStream printStream) {
        if (this.reason != null) {
            this.reason.printStackTrace(printStream);
        }
        else {
            super.printStackTrace(printStream);
        }
    }
}
