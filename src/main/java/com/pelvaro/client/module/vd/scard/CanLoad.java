/*
 * Decides whether the smart card module loads by reading the smart-card-support-detected flag from
 * the configuration, treating a missing value as false.
 */
package com.pelvaro.client.module.vd.scard;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

public final class CanLoad extends BaseCanLoad {
  @Override
  public boolean shouldLoad(PropertySource configuration) {
	  return PropertySource.PropertyReader.getBoolean(configuration, ICAProfile.smartcardSupportDetectedKey, false);
  }
}
