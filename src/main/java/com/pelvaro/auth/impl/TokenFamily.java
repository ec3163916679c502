package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Groups a primary token with its secondary tokens so that a secondary token
 * can be found given the corresponding primary token.
 */
public class TokenFamily implements Serializable {
    private static final long serialVersionUID = -3672958755092934609L;
    private final long m_tokenFamily;
    /**
     * Shared by all instances; saveState records it and restoreState sets it back so families
     * allocated after a restart do not reuse numbers.
     */
    private static AtomicLong counter = new AtomicLong(0);

    private TokenFamily(long value) {
        m_tokenFamily = value;
    }

    public static TokenFamily create() {
        return new TokenFamily(nextId());
    }

    public static long getLastAllocated() {
        return counter.get();
    }

    /**
     * Pre-increment, so the first family is tf#1 and getLastAllocated returns the latest number
     * handed out.
     */
    private static long nextId() {
        return counter.incrementAndGet();
    }

    public static void setCounter(long value) {
        counter.set(value);
    }

    @Override
    public String toString() {
        return "tf#" + m_tokenFamily;
    }
}
