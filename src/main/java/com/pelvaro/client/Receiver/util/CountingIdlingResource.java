/*
 * Tracks pending work for Espresso with an atomic counter. Callers increment before work starts
 * and decrement when it ends, and isIdleNow is true only at zero. The decrement that lands on zero
 * notifies the single registered callback, and each registration replaces the previous one.
 */
package com.pelvaro.client.Receiver.util;

import androidx.test.espresso.IdlingResource;

import java.util.concurrent.atomic.AtomicInteger;

public class CountingIdlingResource implements IdlingResource {
    private IdlingResource.ResourceCallback callback;
    private final AtomicInteger pendingCount;
    private final String resourceName;

    public CountingIdlingResource(String resourceName) {
        this.resourceName = resourceName;
        pendingCount = new AtomicInteger(0);
    }

    @Override
    public String getName() {
        return resourceName;
    }

    @Override
    public void registerIdleTransitionCallback(IdlingResource.ResourceCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isIdleNow() {
        return this.pendingCount.get() == 0;
    }

    public void decrement() {
        int counterVal = this.pendingCount.decrementAndGet();
        if (counterVal == 0) {
            if (this.callback != null) {
                this.callback.onTransitionToIdle();
            }
        }
        // A decrement past zero throws only after the count is already negative, so isIdleNow
        // stays false until a matching increment brings it back.
        if (counterVal < 0) {
            throw new IllegalArgumentException("Counter has been corrupted!");
        }
    }

    public void increment() {
        this.pendingCount.getAndIncrement();
    }
}
