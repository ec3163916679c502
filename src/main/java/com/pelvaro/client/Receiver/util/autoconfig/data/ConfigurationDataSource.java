/*
 * Source of auto-configuration data: it resolves user input into an optional Configuration, and
 * resolves a list of configuration references into the records fetched from them.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;

import java.util.List;
import java.util.Optional;

public interface ConfigurationDataSource {
  Optional<Configuration> discoverConfiguration(String userInput);
  List<ConfigurationRecord> discoverRecords(List<ConfigurationUrl> configurationReferences);
}
