/*
 * Wraps any detail object as a checked error: a Throwable lends its message and stack trace,
 * anything else its toString as the message.
 */
package com.pelvaro.hdx.client.session;

import java.io.PrintStream;
import java.io.PrintWriter;

final class ModuleLoadException extends Exception {
    private final Object detail;

    /**
     * A null detail gives a null message; a Throwable gives its getMessage, which may itself be
     * null.
     */
    static private String toMessage(Object value) {
        if (value == null)
            return null;
        if (value instanceof Throwable)
            return ((Throwable) value).getMessage();
        return value.toString();
    }

    ModuleLoadException(Object detail) {
        super(toMessage(detail));
        this.detail = detail;
    }

    /**
     * With a Throwable detail, prints this class's name and then the detail's trace in place of
     * its own; locking the stream keeps those lines together.
     */
    public void printStackTrace(PrintStream s) {
        synchronized (s) {
            if (detail instanceof Throwable) {
                s.println(ModuleLoadException.class.getName());
                ((Throwable) detail).printStackTrace(s);
            } else {
                super.printStackTrace(s);
            }
        }
    }

    /**
     * Same behaviour as the PrintStream form, for writers.
     */
    public void printStackTrace(PrintWriter s) {
        synchronized (s) {
            if (detail instanceof Throwable) {
                s.println(ModuleLoadException.class.getName());
                ((Throwable) detail).printStackTrace(s);
            } else {
                super.printStackTrace(s);
            }
        }
    }
}
