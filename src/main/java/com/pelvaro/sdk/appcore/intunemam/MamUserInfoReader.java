/*
 * Fetches the MAMUserInfo component through MamComponentsReflector at construction and later asks
 * it for the primary user by reflection. The component and the method are each resolved once.
 * getPrimaryUser returns null when either is missing or the call fails.
 */
package com.pelvaro.sdk.appcore.intunemam;

import com.pelvaro.sdk.logging.api.Logger;

import java.lang.reflect.Method;

/**
 * To expose MAMUserInfo functions via reflection.
 */

class MamUserInfoReader {

  private final static Logger LOG = Logger.getLogger("IntuneMamUserInfo");

  private Object primaryUserInfo = null;
  private Method getPrimaryUserMethod;

  public MamUserInfoReader(MamComponentsReflector mamComponentsReflector) {
    try {
      String cls = "com.microsoft.intune.mam.policy.MAMUserInfo";
      Class<?> mamUserInfoClass = Class.forName(cls);
      // The component is fetched before the method lookup. If getPrimaryUser is not found,
      // primaryUserInfo is still set, but later calls pass a null method and get null.
      primaryUserInfo = mamComponentsReflector.getComponent(mamUserInfoClass);
      // Call getPrimaryUser() when needed.
      getPrimaryUserMethod = mamUserInfoClass.getMethod("getPrimaryUser");
    } catch (ClassNotFoundException e) {
      LOG.critical("Failed to get MAMUserInfo class from IntuneSDK: " +
              "com.microsoft.intune.mam.policy.MAMUserInfo", e);
    } catch (NoSuchMethodException e) {
      LOG.critical("Failed to find a method from MAMUserInfo class: ", e);
    }
  }

  public String getPrimaryUser() {
    String primaryUser = null;
    if (primaryUserInfo != null)
      primaryUser = (String) MamReflectionUtils
              .invokeMethod(getPrimaryUserMethod, primaryUserInfo, null);
    return primaryUser;
  }
}
