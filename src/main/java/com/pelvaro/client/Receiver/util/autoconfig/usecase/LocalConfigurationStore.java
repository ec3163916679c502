package com.pelvaro.client.Receiver.util.autoconfig.usecase;

/**
 * A local configuration store. These are only the id and url.
 */
public interface LocalConfigurationStore {

  /**
   * Returns the local store id.
   *
   * @return The store id.
   */
  String getId();

  /**
   * Returns the store url.
   *
   * @return The store url.
   */
  String getUrl();

}
