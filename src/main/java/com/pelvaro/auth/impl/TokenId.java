package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Uniquely identifies a token. Unlike TokenFamily, this identifies a particular token
 * and is not shared with any other. Thus even if two tokens have the same value and scope,
 * if they are physically different tokens then they will have separate TokenIds allocated
 * and will be treated as separate items.
 */
public class TokenId implements Serializable {
    private static final long serialVersionUID = 1112112187355411540L;
    private long m_id;
    /**
     * Global counter persisted and restored with the caches; ids start at 1 since the value is
     * incremented before use.
     */
    private static AtomicLong counter = new AtomicLong(0);

    private TokenId(long id) {
        m_id = id;
    }

    public static TokenId create() {
        return new TokenId(nextId());
    }

    public static long getLastAllocated() {
        return counter.get();
    }

    private static long nextId() {
        return counter.incrementAndGet();
    }

    /**
     * Setting the counter below an id still in use would let create hand out that id again.
     */
    public static void setCounter(long value) {
        counter.set(value);
    }

    @Override
    public String toString() {
        return "token#" + m_id;
    }
}
