/*
 * Subtracts reported elapsed amounts from a period and clears its active flag once the period is
 * used up. After setForceFallback, countdown reports true on every call. The period constructor
 * starts active. The boolean constructor sets the period to 0, so countdown then reports true only
 * after a forced fallback.
 */
package com.pelvaro.hdx.client.io.net.ip;

import app.logging2.Logger2;

public class FallbackCounter implements FallbackTrigger {
    private boolean active;
    private final boolean initialState;
    boolean forcedFallback = false;
    private final long period;
    private long remaining;

    public FallbackCounter(long period) {
        this.initialState = true;
        this.active = true;
        this.period = period;
        this.remaining = period;
    }

    public FallbackCounter(boolean initialState) {
        this.initialState = initialState;
        this.active = initialState;
        this.period = 0L;
        this.remaining = 0L;
    }

    @Override // com.pelvaro.hdx.client.io.net.ip.FallbackTrigger
    public boolean countdown(long elapsed) {
        if (!isForcedFallback()) {
            long period = this.period;
            if (period != 0) {
                // Example with period 5000: countdown(3000) leaves 2000 and returns false.
                // countdown(2500) clamps remaining to 0, clears active and returns true. A later
                // call finds the counter inactive and restarts it.
                if (this.active && elapsed >= 0) {
                    this.remaining -= elapsed;
                    if (this.remaining <= 0) {
                        this.remaining = 0L;
                        this.active = false;
                        return true;
                    }
                    return false;
                }
                // An inactive counter or a negative elapsed value restores the starting state and
                // the full period.
                this.active = this.initialState;
                this.remaining = period;
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean getAsBoolean() {
        return this.active;
    }

    @Override // com.pelvaro.hdx.client.io.net.ip.FallbackTrigger
    public boolean isForcedFallback() {
        return this.forcedFallback;
    }

    @Override // com.pelvaro.hdx.client.io.net.ip.FallbackTrigger
    public void setForceFallback() {
        Logger2.debug("Network", "setForceFallback");
        this.active = false;
        // No method here clears this flag, so once it is set, countdown returns true on every
        // call.
        this.forcedFallback = true;
    }

    @Override
    public String toString() {
        return "[FallbackCounter:" + this.active + ":" + this.remaining + "]";
    }
}
