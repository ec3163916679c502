package com.pelvaro.hdx.client.util;

import com.pelvaro.hdx.client.LocalizedStrings;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * A simple implementation of an exception that can be localized.
 * <p/>
 */
public class LocalizableException extends Exception {

    private String errorKey;
    private Throwable reason;
    private Object[] objectArray;

    protected LocalizableException(Exception e) {
        this(e.getMessage(), e);
    }

    public LocalizableException(String messageText) {
        this(messageText, null, null, null);
    }

    public LocalizableException(String messageText, Throwable cause) {
        this(messageText, cause, null, null);
    }

    public LocalizableException(String messageText, Throwable cause, String errorKey) {
        this(messageText, cause, errorKey, null);
    }

    public LocalizableException(String messageText, Throwable cause, String errorKey, Object[] objectArray) {
        super(messageText);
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
        // example, "a'b" becomes "a''b" after three passes.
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
        // Looks up errorKey in the bundle, and MessageFormat is applied only when substitution
        // arguments were given.
        if (errorKey == null) {
            return (super.getMessage());
        }
        String message = LocalizedStrings.getBundle().getString(errorKey);

        if (objectArray != null) {
            message = MessageFormat.format(message, objectArray);
        }

        return (message);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();

        // The message text passed to the constructor is preferred, and the bundle is consulted
        // only when that text is null.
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

            return;
        }
    }
}
