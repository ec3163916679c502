/*
 * Base for every configuration response. It keeps its own mutable copy of the extras, which
 * subclasses and callers can add to through getExtras.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import com.pelvaro.client.Receiver.usecases.UseCase;

import java.util.HashMap;
import java.util.Map;

public abstract class ConfigurationResponse implements UseCase.UseCaseResponse {

    private final Map<String, String> extras = new HashMap<>();

    protected ConfigurationResponse(Map<String, String> extras) {
        this.extras.putAll(extras);
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
