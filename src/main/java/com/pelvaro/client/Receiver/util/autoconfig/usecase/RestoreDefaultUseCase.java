/*
 * Resets stored preferences to their defaults, deletes the non-UI settings from storage, and
 * cancels periodic configuration. The cancellation goes through a configuration service that
 * CemUtils builds from the application context and the workflow held by the service locator. It
 * then reports success with an empty response.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.RestoreDefaultsRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.RestoreDefaultsResponse;

/**
 * Restores the defaults.
 */
public class RestoreDefaultUseCase extends AutoDiscoveryServiceUseCase<RestoreDefaultsRequest> {

  private static final String TAG = "RestoreDefaultUseCase";
  private final com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository preferenceRepository;
  private final Logger logger;

  /**
   * Creates a restore defaults use case.
   *
   * @param preferenceRepository The repository which is used for restoring the defaults.
   * @param logger          The logger to use for logging.
   */
  public RestoreDefaultUseCase(com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository preferenceRepository,
                               Logger logger) {
    this.preferenceRepository = preferenceRepository;
    this.logger = logger;
  }

  @Override
  protected void executeUseCase() {
    logger.d(TAG, "executeUseCase() called");
    // Each step uses the request's application context. onSuccess fires only after all three calls
    // return, so an exception from any of them means no success is reported.
    preferenceRepository.revertAllToDefaults(getRequest().getApplicationContext());
    preferenceRepository.deleteNonUISettingsFromStorage(getRequest().getApplicationContext());
    CemUtils.newConfigurationService(getRequest().getApplicationContext(), ServiceLocator.getWorkflow())
            .cancelPeriodicConfiguration(getRequest().getApplicationContext());
    getUseCaseCallback().onSuccess(new RestoreDefaultsResponse());
  }
}
