/*
 * Turns what a user typed into configuration records, and lists the configuration stores already
 * known locally. getConfigurationRecords classifies the input through UtilityProvider. An email
 * first goes through discoverConfiguration to obtain references, which discoverRecords then
 * fetches; a domain name is parsed straight into references. Local stores come from
 * StoreDataSource references, are fetched the same way and are filtered to config stores. Input
 * that is neither an email nor a domain yields an empty list rather than an error.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryUseCase;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.LocalConfigurationStore;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConfigurationRepository implements AutoDiscoveryUseCase.AutoDiscoveryRepository {
  private static final String TAG = "ConfigurationRepository";

  private final ConfigurationDataSource configurationDataSource;
  private final UtilityProvider utilityProvider;
  private final StoreDataSource storeDataSource;
  private final Logger logger;

  public ConfigurationRepository(final ConfigurationDataSource configurationDataSource, final Logger logger,
      final UtilityProvider utilityProvider, final StoreDataSource storeDataSource) {
    this.configurationDataSource = configurationDataSource;
    this.utilityProvider = utilityProvider;
    this.storeDataSource = storeDataSource;
    this.logger = logger;
  }

  /**
   * Domain path: records are not tagged with an email and there is no placeholder fallback, so a
   * domain whose references give no records yields an empty list.
   */
  private List<ConfigurationRecord> getRecordsForDomain(String userDomainInput) {

    List<ConfigurationUrl> configurationUrls =
        utilityProvider.parseInputForConfigurationReference(userDomainInput);
    return configurationDataSource.discoverRecords(configurationUrls);
  }

  /**
   * Email path: a missing configuration, or one with no references, gives an empty list. Otherwise
   * each fetched record is tagged with the email. If no record could be fetched, a single
   * placeholder record with id "-1" pointing at the first reference is returned instead.
   */
  private List<ConfigurationRecord> getRecordsForEmail(String userEmailInput) {
    Optional<Configuration> optionalConfiguration = configurationDataSource.discoverConfiguration(userEmailInput);

    if (!optionalConfiguration.isPresent()) {
      logger.e(TAG, "getRecordsForEmail: The obtained configuration is null");
      return Collections.emptyList();
    } else {
      List<ConfigurationUrl> configurationUrls = optionalConfiguration.get().getConfigurationReferences();
      if (configurationUrls == null || configurationUrls.isEmpty()) {
        logger.i(TAG, String.format("getRecordsForEmail: No references are available: null: %b, empty: %b",
            configurationUrls == null, (configurationUrls != null) && configurationUrls.isEmpty()));
        return Collections.emptyList();
      } else {
        final List<ConfigurationRecord> configRecords = configurationDataSource.discoverRecords(configurationUrls);
        configRecords.forEach(it -> it.setEmail(userEmailInput));

        if (configRecords.isEmpty()) {
          // Fall back to a synthetic record pointing at the first reference
          final ConfigurationUrl configurationUrl = configurationUrls.get(0);
          return Collections.singletonList(new ConfigurationRecord.Builder()
              .withId("-1")
              .withName("Synthetic record")
              .withUrl(configurationUrl.getUrl())
              .build());
        } else {
          return configRecords;
        }
      }
    }
  }

  @Override
  public List<ConfigurationRecord> getConfigurationRecords(final String userInput) {
    // An empty string is only logged and still goes through classification below; null skips this
    // warning.
    if (userInput != null && userInput.isEmpty()) {
      logger.w(TAG, "getConfigurationRecords: User input is empty");
    }

    if (utilityProvider.isEmail(userInput)) {
      logger.i(TAG, "getConfigurationRecords: Input is an email");
      logger.d(TAG, String.format(Locale.US, "Added input email: %s", userInput));
      // requireNonNull records the assumption that isEmail rejects null; its message is thrown
      // only if that assumption breaks.
      return getRecordsForEmail(Objects.requireNonNull(userInput, "isEmail should not allow a null input!"));
    } else if (utilityProvider.isDomainName(userInput)) {
      logger.i(TAG, "getConfigurationRecords: Domain name.");
      return getRecordsForDomain(Objects.requireNonNull(userInput, "isDomainName should not allow a null input!"));
    } else {
      logger.i(TAG, "getConfigurationRecords: Wrong input received");
      return Collections.emptyList();
    }
  }

  @Override
  public List<LocalConfigurationStore> getLocalConfigurationStores() {
    List<ConfigurationUrl> configurationReferenceList = storeDataSource.getLocalConfigurationReferences();
    List<ConfigurationRecord> records = configurationDataSource.discoverRecords(configurationReferenceList);
    logger.d(TAG, "getLocalConfigurationStores: Found: " + records.size());

    // Records flagged as config stores are cast to LocalConfigurationStore, so each such record
    // must be that subtype or the cast throws ClassCastException.
    return records.stream()
        .filter(ConfigurationRecord::isConfigStore)
        .map(configurationRecord -> (LocalConfigurationStore) configurationRecord)
        .collect(Collectors.toList());
  }

  /**
   * Returns the input itself when it is an email, and null for anything else, including domain
   * names.
   */
  public String getUserName(String item) {
    if (utilityProvider.isEmail(item)) {
      return item;
    }
    return null;
  }
}
