package com.pelvaro.client.Receiver.util.autoconfig;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperationProvider;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

/**
 * The interface for platform services.
 */
public interface PlatformServicesProvider {

    /**
     *
     * @return Logger
     */
    Logger getLogger();

    /**
     * This method will return the UtilityProvider
     */
    UtilityProvider getUtilityProvider();

    /**
     * This method will return the AsynchronousOperationProvider
     */
    AsynchronousOperationProvider getAsynchronousOperationProvider();

    /**
     * This method will return the PreferenceRepository
     */
    PreferenceRepository getPreferenceRepository();

    /**
     * This method returns the StoreListRepository.
     *
     * @return The StoreListRepository
     */
    StoreListRepository getStoreListRepository();

    /**
     * This method returns the ConfigurationRepository.
     *
     * @return The ConfigurationRepository
     */
    ConfigurationRepository getConfigurationRepository();

    /**
     * Callers pass this application context to long-lived services instead of an Activity context.
     */
    Context getApplicationContext();
}
