/*
 * Immutable outcome of a configuration update holding only a success flag; ConfigurationWorker
 * maps it to a work result.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

public class ConfigurationUpdateResult {
    private final boolean success;

    public ConfigurationUpdateResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
