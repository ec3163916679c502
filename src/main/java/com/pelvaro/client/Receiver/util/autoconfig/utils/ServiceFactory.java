/*
 * Creates the configuration service. Each call builds a new CemConfigurationService from the given
 * platform services provider and use-case handler, so callers share nothing between calls.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.client.Receiver.util.autoconfig.PlatformServicesProvider;

public class ServiceFactory
{
    public static ConfigurationService getService(PlatformServicesProvider platformServicesProvider,
                                                  UseCaseHandler useCaseHandler)
    {
        return new CemConfigurationService(platformServicesProvider, useCaseHandler);
    }
}
