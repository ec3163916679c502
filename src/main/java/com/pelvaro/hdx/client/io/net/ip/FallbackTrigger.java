/*
 * Defines a fallback decision source that answers both a timed countdown and a plain boolean
 * query, plus a decorator that logs each answer. Forced fallback is opt-in: the defaults report
 * false and ignore the request, so it works only where an implementation overrides both.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.BoolSupplier;

public interface FallbackTrigger extends BoolSupplier {
    boolean countdown(long timeoutMillis);

    default boolean isForcedFallback() {
        return false;
    }

    default void setForceFallback() {
    }

    public static class FallbackLogger {
        /**
         * A null logger returns the original trigger unchanged. Otherwise every call is delegated,
         * and only countdown and getAsBoolean are logged.
         */
        public static FallbackTrigger wrap(final FallbackTrigger trigger, final LogHelper.Logger logger) {
            if (logger == null) {
                return trigger;
            }
            return new FallbackTrigger() {
                @Override
                public boolean countdown(long timeoutMillis) {
                    String desc = trigger.toString();
                    boolean go = trigger.countdown(timeoutMillis);
                    // A negative timeout is logged as a success reset, using the description taken
                    // before the call.
                    logger.log("countdown(" + timeoutMillis + ") returned " + go + ": " + (timeoutMillis < 0 ? desc + " - success, reset" : trigger.toString() + (go ? " - fall back" : " - try again")));
                    return go;
                }

                @Override
                public boolean getAsBoolean() {
                    boolean go = trigger.getAsBoolean();
                    logger.log("getAsBoolean() returned " + go + ": " + trigger.toString());
                    return go;
                }

                @Override
                public boolean isForcedFallback() {
                    return trigger.isForcedFallback();
                }

                @Override
                public void setForceFallback() {
                    trigger.setForceFallback();
                }
            };
        }
    }
}
