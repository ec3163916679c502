package com.pelvaro.hdx.client.util;

import com.pelvaro.hdx.client.LocalizedStrings;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * A simple implementation of an IOException that can be localized.
 * <p/>
 */
public class LocalizedIOException extends IOException {

    private String errorKey;
    private Throwable reason;
    private Object[] objectArray;

    /**
     * Creates a LocalizedIOException from a localized message instance.
     *
     * @param errorKey The error key identifying the error in the messaging bundle
     * @param cause The underlying cause (can simply pass in null)
     * @param objectArray Optional set of substitute object data that will be applied to
     *      a message, given the key, using MessageFormat.format().
     */
    public LocalizedIOException(String errorKey, Throwable cause, Object[] objectArray) {
        this.errorKey = errorKey;
        // A null cause is replaced with a new Exception, so reason is never null and
        // printStackTrace always prints the title line followed by the cause's trace.
        this.reason = (cause == null) ? new Exception() : cause;
        this.objectArray = objectArray;
    }

    /**
     * Replaces every occurrence of a single quote (') character with two ('').
     * MessageFormat treats a single quote as the start or end of a quoted section in
     * which {n} placeholders are not substituted, while two single quotes stand for
     * one literal quote. Doubling every quote keeps quotes in the text from disabling
     * the substitution parameters, so that the quotes are displayed as such.
     */
    protected static String escapeSingleQuotes(String s) {
        StringBuffer sb = new StringBuffer(s);
        int len = sb.length();
        // The loop counts down the original length while idx moves past each inserted quote. For
        // example, "it's" becomes "it''s".
        for (int idx = 0; len > 0; len--) {
            char c = sb.charAt(idx);

            if (c == '\'') {
                sb.insert(idx, '\'');
                idx += 2;
            } else {
                idx++;
            }
        }
        return sb.toString();
    }

    public String getErrorKey() {
        return (errorKey);
    }

    public Throwable getException() {
        return (reason);
    }

    @Override
    public String getLocalizedMessage() {
        String message = LocalizedStrings.getBundle().getString(errorKey);

        if (objectArray != null) {
            message = MessageFormat.format(message, objectArray);
        }

        return (message);
    }

    @Override
    public String getMessage() {
        // This constructor never sets the superclass message, so that message is null and
        // getMessage always falls back to the localized bundle text.
        String message = super.getMessage();

        if (message == null) {
            message = getLocalizedMessage();
        }

        return (message);
    }

    public Object[] getObjectArray() {
        return (objectArray);
    }

    protected String getStackTraceTitleLine() {
        return (getClass().getName() + ": " + getMessage());
    }

    /**
     * Returns the localized message with its single quotes escaped, so that it can be
     * passed through MessageFormat again without the quotes being interpreted.
     */
    public String getUserLocalizedMessage() {
        return (escapeSingleQuotes(getLocalizedMessage()));
    }

    @Override
    public void printStackTrace(PrintStream s) {
        synchronized (s) {

            if (reason != null) {
                s.println(getStackTraceTitleLine());
                reason.printStackTrace(s);
            } else {
                super.printStackTrace(s);
            }

            return;
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        synchronized (s) {

            if (reason != null) {
                s.println(getStackTraceTitleLine());
                reason.printStackTrace(s);
            } else {
                super.printStackTrace(s);
            }
        }
    }
}
