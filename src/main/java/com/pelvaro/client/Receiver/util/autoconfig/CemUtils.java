/*
 * Static factories for the configuration and preferences services. Each call builds a fresh
 * PlatformServicesProvider from an Android context and feeds its parts into the new service.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.CemPreferencesService;
import com.pelvaro.client.Receiver.util.autoconfig.utils.ServiceFactory;

/**
 * This class acts as a bridge between reciever and CEM library. 
 * 
 *
 */
public class CemUtils {

    /**
     * Create a new ConfigurationService.
     *
     * @param context
     * @return new ConfigurationService instance
     */
    public static ConfigurationService newConfigurationService(
            Context context, UseCaseHandler useCaseHandler) {
        // Uses the caller's context as given, whereas newPreferencesService takes the
        // application's application context and so needs no argument.
        PlatformServicesProvider servicesProvider =
                PlatformServicesProviderImpl.newInstance(context);
        return ServiceFactory.getService(servicesProvider,useCaseHandler);
    }

    /**
     * New preferences service.
     *
     * @return the preferences service
     */
    public static PreferencesService newPreferencesService() {
        PlatformServicesProvider servicesProvider = PlatformServicesProviderImpl.newInstance(
                CitrixApplication.getApplication().getContext().getApplicationContext()
        );

        // Built directly from five of the provider's parts; the store list and configuration
        // repositories are not passed.
        return new CemPreferencesService(
                servicesProvider.getAsynchronousOperationProvider(),
                servicesProvider.getLogger(),
                servicesProvider.getUtilityProvider(),
                servicesProvider.getApplicationContext(),
                servicesProvider.getPreferenceRepository());
    }
}
