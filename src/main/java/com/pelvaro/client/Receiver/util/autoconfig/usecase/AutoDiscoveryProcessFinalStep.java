package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

/**
 * Implemented by the response of the last step in the discovery chain.
 */
public interface AutoDiscoveryProcessFinalStep {

  ConfigurationRecord getSignInRecord();

  String getUserName();

  /**
   * Returns the response type.
   *
   * @return The response type.
   */
  String getResponseType();

}
