/*
 * Holds the result of auto-detection: one sign-in record and a list of discovery records, next to
 * extras copied by ConfigurationResponse. StoreContractRequest.Factory reads both records and the
 * extras to build the request for the store-contract step.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDetectionUseCase;

import java.util.List;
import java.util.Map;

public class AutoDetectionResponse extends ConfigurationResponse implements AutoDetectionUseCase.AutoDetectionOutput {

    private final ConfigurationRecord signInRecord;
    private final List<ConfigurationRecord> discoveryStoreRecords;


    public AutoDetectionResponse(Map<String, String> extras, ConfigurationRecord signInRecord, List<ConfigurationRecord> discoveryStoreRecords) {
        super(extras);
        this.signInRecord = signInRecord;
        // The list is kept as passed in, not copied, so changes the caller makes later are seen
        // through getDiscoveryStoreRecords.
        this.discoveryStoreRecords = discoveryStoreRecords;
    }

    @Override
    public List<ConfigurationRecord> getDiscoveryStoreRecords() {
        return discoveryStoreRecords;
    }

    @Override
    public ConfigurationRecord getSignInRecord() {
        return signInRecord;
    }

    @Override
    public String toString() {
        return "AutoDetectResponse{" +
                "signInRecord=" + signInRecord +
                ", discoveryStoreRecords=" + discoveryStoreRecords +
                '}';
    }
}
