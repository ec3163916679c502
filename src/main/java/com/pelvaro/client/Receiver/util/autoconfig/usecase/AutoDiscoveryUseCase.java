package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryResponse;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

/**
 * Looks for exactly one configuration store for the user input. It saves that store, or reports
 * none or multiple without saving.
 */
public class AutoDiscoveryUseCase extends AutoDiscoveryServiceUseCase<AutoDiscoveryRequest> {

  private static final String TAG = "AutoDiscoveryUseCase";

  /**
   * Passed by reference to saveConfiguration, so a caller can set it through the getter after
   * construction and before execution.
   */
  private final AtomicBoolean triggeredFromBackgroundJob = new AtomicBoolean(false);
  private final ConfigurationRepository configurationRepository;
  private final PreferenceRepository preferenceRepository;
  /**
   * Key under which the configuration store type is stored.
   */
  public static final String CONFIGURATION_STORE_TYPE_KEY = "configuration_store_type";
  private final Logger logger;

  /**
   * The sub-interface of the main repository dedicated to this use case.
   */
  public interface AutoDiscoveryRepository {

    /**
     * Returns the "statically" configured domain to server mappings.
     *
     * @return A collection of mappings.
     */
    List<LocalConfigurationStore> getLocalConfigurationStores();

    /**
     * Returns all the configuration records and sign in records at the same time.
     *
     * @param createdForInput To filter the configuration records for.
     * @return The records.
     */
    List<ConfigurationRecord> getConfigurationRecords(@NonNull String createdForInput);
  }

  /**
   * The response interface of this use case.
   */
  public interface AutoDiscoveryOutput {

    String AUTO_CONFIGURATION_STORE_FOUND_MULTIPLE = "auto_configuration_store_found_multiple";
    String AUTO_CONFIGURATION_STORE_FOUND = "auto_configuration_store_found";
    String NO_DISCOVERY_PERFORMED = "no_discovery_performed";
    String AUTO_CONFIGURATION_STORE_NOT_FOUND = "auto_configuration_store_not_found";
    String AUTO_CONFIGURATION_STORE_ERROR = "auto_configuration_store_error";


    /**
     * Returns the configuration store found by the use case.
     *
     * @return The configuration store. If it's null and no error happened, then restore the defaults.
     */
    ConfigurationRecord getConfigurationStore();

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({AUTO_CONFIGURATION_STORE_FOUND_MULTIPLE, AUTO_CONFIGURATION_STORE_FOUND,
            AUTO_CONFIGURATION_STORE_NOT_FOUND, NO_DISCOVERY_PERFORMED, AUTO_CONFIGURATION_STORE_ERROR})
    @interface DiscoveryType {}
  }

  /**
   * Creates the use case instance with all necessary dependencies.
   *
   * @param configurationRepository  The configuration repository.
   * @param preferenceRepository The shared preferences access interface.
   * @param logger           Logger.
   */
  public AutoDiscoveryUseCase(@NonNull ConfigurationRepository configurationRepository,
                              @NonNull PreferenceRepository preferenceRepository,
                              @NonNull Logger logger) {
    this.configurationRepository = configurationRepository;
    this.preferenceRepository = preferenceRepository;
    this.logger = logger;
  }


  /**
   * Only called when exactly one store exists in total. Server records are preferred over local
   * stores, and the cast assumes local stores are ConfigurationRecord instances.
   */
  private ConfigurationRecord determineConfigStore(List<ConfigurationRecord> configurationRecords,
                                                   List<LocalConfigurationStore> localConfigurationStores) {

    // Unreachable from executeUseCase, which returns earlier when both lists are empty.
    if (configurationRecords.isEmpty() && localConfigurationStores.isEmpty()) {
      throw new IllegalArgumentException("Both configuration collections can't be empty!");
    }

    if (configurationRecords.isEmpty()) {
      // The first element will be considered as a config store so this approach doesn't
      // require a validation if the list of the local stores contains elements.
      return (ConfigurationRecord) localConfigurationStores.get(0);
    } else {
      return configurationRecords.get(0);
    }
  }

  /**
   * Keeps only config-store records, and drops any whose id matches a local store. With local ids
   * {a} and server config stores {a, b}, only b remains.
   */
  private List<ConfigurationRecord> filterConfigurationRecords(List<LocalConfigurationStore> localConfigurationStores,
                                                               List<ConfigurationRecord> configurationRecords) {

    // This operation is required otherwise we might get a configuration store which is from the server
    // by the name but it's already stored in the local stores but in some other domain.
    final Set<String> storeIdsToAvoid = localConfigurationStores.stream()
            .map(LocalConfigurationStore::getId).collect(toSet());
    // This operation should remove all records from the configuration records
    // if they are already in the local configuration stores.
    return configurationRecords.stream().filter(ConfigurationRecord::isConfigStore)
            .filter(record -> !storeIdsToAvoid.contains(record.getId())).collect(toList());
  }

  private void log(List<LocalConfigurationStore> localConfigurationStores, List<ConfigurationRecord> configurationRecords) {
    logger.d(TAG, String.format(Locale.US, "executeUseCase: Local stores: (%d) %s",
            localConfigurationStores.size(), localConfigurationStores.stream().map
                    (LocalConfigurationStore::getUrl)
                    .collect(Collectors.joining())));

    logger.d(TAG, String.format(Locale.US, "executeUseCase: Configuration stores: (%d) %s",
            configurationRecords.size(), configurationRecords.stream().map
                    (LocalConfigurationStore::getUrl)
                    .collect(Collectors.joining())));
  }

  private void success(ConfigurationRecord configurationStore, String discoveryResult) {
    getUseCaseCallback().onSuccess(new AutoDiscoveryResponse(getRequest().getExtras(), configurationStore, discoveryResult));
  }

  @Override
  protected void executeUseCase() {
    logger.i(TAG, "executeUseCase: ");

    final List<ConfigurationRecord> configurationRecords =
            configurationRepository.getConfigurationRecords(getRequest().getUserInput());

    final List<LocalConfigurationStore> localConfigurationStores =
            configurationRepository.getLocalConfigurationStores();

    final List<ConfigurationRecord> uniqueConfigurationRecords =
            filterConfigurationRecords(localConfigurationStores, configurationRecords);

    // Reporting NOT_FOUND with a null store tells the caller to restore the defaults, per
    // AutoDiscoveryOutput.
    if (uniqueConfigurationRecords.isEmpty() && localConfigurationStores.isEmpty()) {
      logger.i(TAG, "executeUseCase: Configuration stores: 0. Restoring defaults.");
      success(null, AutoDiscoveryOutput.AUTO_CONFIGURATION_STORE_NOT_FOUND);
      return;
    }

    // The total counts local stores plus filtered server records, so 1 local store plus 1 server
    // store means multiple, and nothing is saved.
    if (uniqueConfigurationRecords.size() + localConfigurationStores.size() > 1) {
      logger.i(TAG, String.format(Locale.US, "executeUseCase: Configuration stores: %d. Restoring defaults.",
              uniqueConfigurationRecords.size() + localConfigurationStores.size()));
      success(null, AutoDiscoveryOutput.AUTO_CONFIGURATION_STORE_FOUND_MULTIPLE);
      return;
    }

    logger.i(TAG, "executeUseCase: Configuration stores: 1. Configuring.");

    final ConfigurationRecord configStore = determineConfigStore(uniqueConfigurationRecords,
            localConfigurationStores);
    // Persisted before reporting success, so later steps read the saved configuration.
    preferenceRepository.saveConfiguration(getRequest().getApplicationContext(),
            getRequest().getUserInput(),
            configStore,
            triggeredFromBackgroundJob);
    success(configStore, AutoDiscoveryOutput.AUTO_CONFIGURATION_STORE_FOUND);
  }

  public AtomicBoolean getTriggeredFromBackgroundJob() {
    return triggeredFromBackgroundJob;
  }
}
