/*
 * Fetches configurations and records through UtilityProvider, after reducing email input to its
 * domain. When several references are given, records are fetched one by one, and any reference
 * whose fetch yields nothing is dropped.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import android.annotation.SuppressLint;

import com.pelvaro.client.Receiver.util.AddressUtil;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class DefaultConfigurationDataSource implements ConfigurationDataSource {

  private final UtilityProvider utilityProvider;

  @SuppressLint("CommitPrefEdits")
  public DefaultConfigurationDataSource(final UtilityProvider utilityProvider) {
    this.utilityProvider = utilityProvider;
  }

  public static String preProcessInput(String userInput) {
    if (AddressUtil.isEmail(userInput)) { // pre-process input for extracting domain name
      StringBuilder builder = new StringBuilder();
      builder.append(userInput.split("@")[1]);
      if (builder.charAt(builder.length() - 1) != '/') {
        builder.append('/');
      }
      return builder.toString();
    }
    return userInput;
  }

  @Override
  public Optional<Configuration> discoverConfiguration(final String userInput) {
    return utilityProvider.fetchConfiguration(preProcessInput(userInput));
  }

  @Override
  public List<ConfigurationRecord> discoverRecords(List<ConfigurationUrl> configurationReferences) {
    // Keeps the order of the references; an empty reference list gives an empty result.
    return configurationReferences
        .stream()
        .map(configurationUrl -> utilityProvider.fetchConfigurationRecord(configurationUrl.getUrl()))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());
  }
}
