package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDetectionRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDetectionResponse;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ErrorResponse;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.util.List;
import java.util.Locale;

/**
 * Picks the sign-in record from the records saved for the user input and passes the rest on as
 * discovery records. Fails when there are no records.
 */
public class AutoDetectionUseCase extends AutoDiscoveryServiceUseCase<AutoDetectionRequest> {

  private static final String TAG = "AutoDetectionUseCase";

  private static final int FIRST_ELEMENT = 0;
  private final ConfigurationRepository repository;
  private final Logger logger;

  /**
   * Creates an instance of the use case.
   *
   * @param repository
   *         The configuration repository instance.
   * @param logger
   *         The logger.
   */
  AutoDetectionUseCase(@NonNull ConfigurationRepository repository, @NonNull Logger logger) {
    this.repository = repository;
    this.logger = logger;
  }

  /**
   * An explicit configuration record wins over the stored order. All records are passed as
   * discovery records, and DetectionResult later drops the one whose id matches the sign-in
   * record.
   */
  private DetectionResult detectFromConfig(List<ConfigurationRecord> allRecords,
                                           ConfigurationRecord configurationRecord) {
    // We first check if there is an input config store.
    if (configurationRecord != null) {
      logger.i(TAG, "detectSignInStore: sign in record is the configuration record.");
      return DetectionResult.found(configurationRecord, allRecords);
    } else {
      return DetectionResult.notFound();
    }

  }

  /**
   * Precondition: allRecords is not empty, or get(0) throws. executeUseCase checks this first. The
   * first record becomes the sign-in record. For 3 records, indices 1 and 2 become discovery
   * records, and a single record leaves an empty list.
   */
  private DetectionResult detectFromUniverse(List<ConfigurationRecord> allRecords) {
    final ConfigurationRecord signInRecord = allRecords.get(FIRST_ELEMENT);
    // subList is a view backed by allRecords, so changes to the repository's list would show
    // through it.
    final List<ConfigurationRecord> discoveryRecords = allRecords.subList(FIRST_ELEMENT + 1, allRecords.size());

    logger.d(TAG, "detectSignInStore: sign in record is the first element:" + signInRecord.getUrl());
    logger.i(TAG, "detectSignInStore: sign in record is the first element from set.");

    return DetectionResult.found(signInRecord, discoveryRecords);
  }

  /**
   * Every failure is reported as ERROR_AUTO_CONFIGURATION_FAILED and carries the request extras
   * forward to the next step.
   */
  private void error(String message) {
    getUseCaseCallback().onError(new ErrorResponse(getRequest().getExtras(), ErrorType.ERROR_AUTO_CONFIGURATION_FAILED,
            message));
  }

  private void success(ConfigurationRecord signInRecord, List<ConfigurationRecord> discoveryRecords) {
    getUseCaseCallback().onSuccess(new AutoDetectionResponse(getRequest()
            .getExtras(), signInRecord, discoveryRecords));
  }

  @Override
  protected void executeUseCase() {
    final List<ConfigurationRecord> allRecords = repository.getConfigurationRecords(getRequest().getUserInput());

    logger.i(TAG, String.format(Locale.US, "executeUseCase: Detecting among %d records.", allRecords.size()));

    // An empty list must stop here, because detectFromUniverse would throw
    // IndexOutOfBoundsException on get(0).
    if (allRecords.isEmpty()) {
      final IllegalStateException error = new IllegalStateException("No records to detect from!");
      logger.e(TAG, "detectSignInStore", error);
      error(error.getMessage());
      return;
    }
    // We first check if there is a forced input config store.
    final DetectionResult detection1 = detectFromConfig(allRecords, getRequest().getConfigurationStore());
    if (detection1.isFound) {
      success(detection1.getSignInRecord(), detection1.getDiscoveryRecords());
      return;
    }
    // Then we fall back to the first record.
    final DetectionResult detection2 = detectFromUniverse(allRecords);
    if (detection2.isFound) {
      success(detection2.getSignInRecord(), detection2.getDiscoveryRecords());
      return;
    }
    // Else the sign in store is not found
    error("SignIn store not found!");
  }

  /**
   * Use case request interface.
   */
  public interface AutoDetectionInput {

    /**
     * Configuration store (if any)
     *
     * @return The current configuration store.
     */
    @Nullable
    ConfigurationRecord getConfigurationStore();
  }

  /**
   * Use case response interface.
   */
  public interface AutoDetectionOutput {

    /**
     * Returns the configuration record for signing in.
     *
     * @return The configuration record for signing in.
     */
    ConfigurationRecord getSignInRecord();

    /**
     * Returns the discovered config store records.
     *
     * @return Returns the discovered config store records.
     */
    List<ConfigurationRecord> getDiscoveryStoreRecords();
  }
}
