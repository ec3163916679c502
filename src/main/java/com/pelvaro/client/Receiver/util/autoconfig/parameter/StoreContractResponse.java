/*
 * Result of the store-contract step: the sign-in record, a user name and the copied extras. It
 * also serves as AutoDiscoveryProcessFinalStep. That role reports its response type by reading the
 * configuration_store_type entry from the extras that were passed along from earlier steps.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryProcessFinalStep;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.StoreContractUseCase;

import java.util.Map;

public class StoreContractResponse extends ConfigurationResponse
        implements StoreContractUseCase.StoreContractOutput, AutoDiscoveryProcessFinalStep {


    private final ConfigurationRecord signInRecord;
    private final String userName;

    public StoreContractResponse(Map<String, String> extras, ConfigurationRecord signInRecord, String signInStore) {
        super(extras);
        this.signInRecord = signInRecord;
        // The constructor argument signInStore is what getUserName returns.
        userName = signInStore;
    }

    @Override
    public String getResponseType() {
        // Returns null when no earlier step put this key into the extras passed to the
        // constructor.
        return getExtras().get("configuration_store_type");
    }

    @Override
    public ConfigurationRecord getSignInRecord() {
        return signInRecord;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "StoreContractResponse{" +
                "" +
                ", signInRecord=" + signInRecord +
                '}';
    }
}
