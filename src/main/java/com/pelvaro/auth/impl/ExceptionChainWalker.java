/*
 * Finds the first exception in a cause chain whose class is, or extends, a given class.
 */
package com.pelvaro.auth.impl;

public class ExceptionChainWalker<T> {
    private final Class<T> exceptionClass;

    public ExceptionChainWalker(Class<T> exceptionClass) {
        this.exceptionClass = exceptionClass;
    }

    /**
     * Checks the exception itself, then each getCause(), and returns null on null input or no
     * match. It stops after eleven links, so a match at the twelfth is never reached.
     */
    public T findCause(Throwable exception) {
        int depth = 0;
        while (exception != null) {
            if (this.exceptionClass.isAssignableFrom(exception.getClass())) {
                return (T)exception;
            }

            exception = exception.getCause();

            if (++depth > 10) // Sanity check to avoid an infinite (or near infinite) loop
            {
                AuthUtils.logFormattedInfo("ExceptionChainWalker<%s> Exception getCause() nesting is very deep ignoring the rest of the exception cause chain.",this.exceptionClass.getName());
                return null;
            }
        }
        return null;
    }
}
