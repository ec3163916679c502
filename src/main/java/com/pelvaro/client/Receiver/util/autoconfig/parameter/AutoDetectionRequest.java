/*
 * Carries the input for the auto-detection step: the context, extras and user input kept by
 * ConfigurationRequest, plus one ConfigurationRecord. The nested Factory builds this request from
 * an AutoDiscoveryResponse, taking that response's extras and configuration store, so
 * auto-detection works on what the discovery step produced.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDetectionUseCase;

import java.util.Map;

public class AutoDetectionRequest extends ConfigurationRequest implements AutoDetectionUseCase.AutoDetectionInput {

    private final ConfigurationRecord configurationStore;

    public AutoDetectionRequest(Context applicationContext, Map<String, String> extras, String userInput, ConfigurationRecord configurationStore) {
        super(applicationContext, extras, userInput);
        this.configurationStore = configurationStore;
    }

    @Override
    public ConfigurationRecord getConfigurationStore() {
        return configurationStore;
    }

    @Override
    public String toString() {
        return "AutoDetectRequest{" +
                ", configurationStore=" + configurationStore +
                "} " + super.toString();
    }

    public static class Factory extends ConfigurationRequest.RequestFactory<AutoDiscoveryResponse> {

        @Override
        public ConfigurationRequest fromResponse(Context applicationContext,
                                                 String userInput, AutoDiscoveryResponse response) {
            // The extras from the response are copied into a new map by the ConfigurationRequest
            // constructor, so later edits to this request's extras do not reach the response.
            return new AutoDetectionRequest(applicationContext, response.getExtras(), userInput, response.getConfigurationStore());
        }
    }
}
