/*
 * Carries the outcome of one sign-in store detection: found holds a sign-in record and candidate
 * discovery records, while notFound holds nulls, so its getters throw NullPointerException.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class DetectionResult {
  final boolean isFound;
  private final ConfigurationRecord signInRecord;
  private final List<ConfigurationRecord> discoveryRecords;

  private DetectionResult(boolean isFound,
                  ConfigurationRecord signInRecord,
                  List<ConfigurationRecord> discoveryRecords) {
    this.isFound = isFound;
    this.signInRecord = signInRecord;
    this.discoveryRecords = discoveryRecords;
  }

  public static DetectionResult found(ConfigurationRecord signInRecord,
                                      List<ConfigurationRecord> discoveryRecords) {
    return new DetectionResult(true, signInRecord, discoveryRecords);
  }

  static DetectionResult notFound() {
    return new DetectionResult(false, null, null);
  }

  /**
   * Drops every record whose id equals the sign-in record's id, so the sign-in record is never
   * listed twice; ids [a, b, c] with sign-in b give [a, c].
   */
  List<ConfigurationRecord> getDiscoveryRecords() {
    final List<ConfigurationRecord> records =
            Objects.requireNonNull(discoveryRecords, "Shouldn't be called for not found!");
    final ConfigurationRecord signIn = Objects.requireNonNull(signInRecord, "Shouldn't be called for not found!");
    return records.stream()
            .filter(it -> !it.getId().equals(signIn.getId())).collect(Collectors.toList());
  }

  public ConfigurationRecord getSignInRecord() {
    return Objects.requireNonNull(signInRecord, "Shouldn't be called for not found!");
  }
}
