/*
 * Load check that must also give a textual reason for failure.
 */
package com.pelvaro.client.module;

public abstract class DetailedCanLoad extends BaseCanLoad {
    public DetailedCanLoad() {
        super();
    }

    public abstract String getReasonForFailure();
}
