/*
 * Input for the store-contract step. It holds the discovery records and the sign-in record found
 * by auto-detection, on top of the base request fields. The nested Factory builds it from an
 * AutoDetectionResponse, so this request is always made from the output of the auto-detection
 * step.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.StoreContractUseCase;

import java.util.List;
import java.util.Map;

public class StoreContractRequest extends ConfigurationRequest implements StoreContractUseCase.StoreContractInput {

    private final List<ConfigurationRecord> discoveryRecords;
    private final ConfigurationRecord signInRecord;

    public StoreContractRequest(Context applicationContext,
                                Map<String, String> extras,
                                String userInput,
                                List<ConfigurationRecord> discoveryRecords,
                                ConfigurationRecord signInRecord) {
        super(applicationContext, extras, userInput);
        // The list reference is kept as given, not copied, so this request and the
        // AutoDetectionResponse it came from share one list object.
        this.discoveryRecords = discoveryRecords;
        this.signInRecord = signInRecord;
    }

    @Override
    public List<ConfigurationRecord> getDiscoveryStoreRecords() {
        return discoveryRecords;
    }

    @Override
    public ConfigurationRecord getSignInRecord() {
        return signInRecord;
    }

    @Override
    public String toString() {
        return "StoreContractRequest{" +
                "" +
                ", discoveryRecords=" + discoveryRecords +
                ", signInRecord=" + signInRecord +
                '}';
    }

    /**
     * Links auto-detection to the store-contract step. It forwards the response's extras,
     * including any configuration_store_type set earlier by AutoDiscoveryResponse, and passes both
     * records on unchanged.
     */
    public static class Factory extends ConfigurationRequest.RequestFactory<AutoDetectionResponse> {


        @Override
        public ConfigurationRequest fromResponse(Context applicationContext,
                                                 String userInput, AutoDetectionResponse response) {
            return new StoreContractRequest(applicationContext, response.getExtras(), userInput,
                    response.getDiscoveryStoreRecords(), response.getSignInRecord());
        }
    }
}
