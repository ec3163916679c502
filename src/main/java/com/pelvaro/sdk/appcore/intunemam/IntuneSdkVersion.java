/*
 * Reads the Intune SDK's major, minor and patch numbers by reflection from static int fields, for
 * logging. If the class or a field is missing, the failure is logged, numbers already read stay,
 * and the rest remain 0, so toString still works.
 */
package com.pelvaro.sdk.appcore.intunemam;

import com.pelvaro.sdk.logging.api.Logger;

class IntuneSdkVersion {
  private final static Logger LOG = Logger.getLogger("IntuneMamSdkVersion");

  private int major;
  private int minor;
  private int patch;

  public IntuneSdkVersion() {
    try {
      String className = "com.microsoft.intune.mam.client.MAMSDKVersion";
      Class<?> clazz = Class.forName(className);

      major = clazz.getField("VER_MAJOR").getInt(null);
      minor = clazz.getField("VER_MINOR").getInt(null);
      patch = clazz.getField("VER_PATCH").getInt(null);
    } catch (Exception e) {
      LOG.warning("Failed to get Intune SDK Version: " +
              "com.microsoft.intune.mam.client.MAMSDKVersion", e);
    }
  }

  @Override
  public String toString() {
    return "IntuneMamSdkVersion{" +
            "major=" + major +
            ", minor=" + minor +
            ", patch=" + patch +
            '}';
  }
}
