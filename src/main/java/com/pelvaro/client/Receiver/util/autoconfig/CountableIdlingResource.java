package com.pelvaro.client.Receiver.util.autoconfig;

/**
 * Abstraction over a counter of running tasks, as used by idling resources.
 */
public interface CountableIdlingResource {

    /**
     * Increment a task counter.
     */
    void increment();

    /**
     * Decrement a task counter.
     */
    void decrement();
}
