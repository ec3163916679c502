/*
 * Gives each session a number from one static counter. create increments the counter before using
 * it, so a fresh counter's first id is 1. setCounter lets restored state move the counter: after
 * setCounter(41), the next create gives 42. Two ids are equal when their numbers are.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies a gateway session; numbered from a process-wide counter that a restored state sets back.
 */
public class SessionId implements Serializable {
    private static final long serialVersionUID = 1L;
    private static AtomicLong counter = new AtomicLong(0);
    private final long m_id;

    private SessionId(long id) {
        m_id = id;
    }

    public static SessionId create() {
        return new SessionId(counter.incrementAndGet());
    }

    public static long getLastAllocated() {
        return counter.get();
    }

    public static void setCounter(long value) {
        counter.set(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionId && ((SessionId) o).m_id == m_id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_id);
    }

    @Override
    public String toString() {
        return "session#" + m_id;
    }
}
