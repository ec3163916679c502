/*
 * Resolves the Intune SDK's static getIsIdentityManaged(String) by reflection in the constructor
 * and answers whether a given identity is managed. A failed lookup is logged and leaves the method
 * null, and every later check then answers false.
 */
package com.pelvaro.sdk.appcore.intunemam;

import android.text.TextUtils;

import com.pelvaro.sdk.logging.api.Logger;

import java.lang.reflect.Method;

/**
 * Used for interfacing with MAMPolicyManager.
 */

class MamPolicyManagerReflector {

  private final static Logger LOG = Logger.getLogger("IntuneMamPolicyManager");

  private Method isIdentityManagedMethod;

  public MamPolicyManagerReflector() {
    try {
      Class<?> clazz = Class.forName(
              "com.microsoft.intune.mam.client.identity.MAMPolicyManager");
      isIdentityManagedMethod = clazz.getMethod("getIsIdentityManaged", String.class);
    } catch (ClassNotFoundException e) {
      LOG.critical("Failed to get MAMPolicyManager class from IntuneSDK: " +
              "com.microsoft.intune.mam.client.identity.MAMPolicyManager", e);
    } catch (NoSuchMethodException e) {
      LOG.critical("Failed to find a method from MAMPolicyManager class: ", e);
    }
  }

  public boolean isIdentityManaged(String identityEmail) {
    // Null or empty identities are refused before any reflection. A null result from the call also
    // maps to false.
    if (TextUtils.isEmpty(identityEmail)) {
      LOG.error("Failed to check isIdentityManaged with empty identity.");
      return false;
    }

    return MamReflectionUtils.invokeBooleanMethod(
            isIdentityManagedMethod,
            null,
            new Object[]{identityEmail},
            false);
  }
}
