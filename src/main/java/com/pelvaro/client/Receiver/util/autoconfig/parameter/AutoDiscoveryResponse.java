/*
 * Output of the discovery step: the configuration store that was found, plus extras that also
 * record the store type. AutoDetectionRequest.Factory later pulls both of these into the
 * auto-detection request.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryUseCase;

import java.util.Map;

public class AutoDiscoveryResponse extends ConfigurationResponse implements AutoDiscoveryUseCase.AutoDiscoveryOutput {

    private final ConfigurationRecord configurationStore;

    public AutoDiscoveryResponse(Map<String, String> extras, ConfigurationRecord configurationStore,
                                 String type) {
        super(extras);
        this.configurationStore = configurationStore;
        // This runs after super copies the caller's extras, so the type goes into this response's
        // own map and the caller's map is not changed. StoreContractResponse.getResponseType reads
        // the same key.
        this.getExtras().put("configuration_store_type", type);
    }

    @Override
    public ConfigurationRecord getConfigurationStore() {
        return configurationStore;
    }

    @Override
    public String toString() {
        return "AutoDiscoveryUseCaseResponse{" +
                "" +
                ", configurationStore=" + configurationStore +
                '}';
    }
}
