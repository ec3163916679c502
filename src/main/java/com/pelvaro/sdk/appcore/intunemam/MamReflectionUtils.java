/*
 * Shared helpers for the Intune reflection classes: a logged method invocation that turns failures
 * into a null result, a boolean variant with a fallback, and a lookup of the Company Portal
 * package.
 */
package com.pelvaro.sdk.appcore.intunemam;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelvaro.sdk.logging.api.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Common utilities used by Intune reflection classes.
 */

class MamReflectionUtils {

  private final static Logger LOG = Logger.getLogger("IntuneMamSdkUtils");

  public static Object invokeMethod(Method method, Object object, Object[] args) {
    Object result = null;
    if (method != null) {
      try {
        result = method.invoke(object, args);
      } catch (IllegalAccessException | InvocationTargetException e) {
        LOG.error("Failed to invoke method: " + method, e);
      }
    } else {
      LOG.critical("Failed to invoke method with null method", new Throwable());
    }
    return result;
  }

  public static boolean isCompanyPortalInstalled(Context context) {
    try {
      // Flag 0 requests basic package info. Only NameNotFoundException is treated as the package
      // being absent.
      context.getPackageManager().getPackageInfo("com.microsoft.windowsintune.companyportal", 0);
    } catch (PackageManager.NameNotFoundException e) {
      LOG.debug1("Company Portal does not exist.");
      return false;
    }
    return true;
  }

  public static boolean invokeBooleanMethod(
          Method method,
          Object object,
          Object[] args,
          boolean defaultValue) {
    Object result = invokeMethod(method, object, args);
    // A null result from a missing method, a failed call or a void method selects defaultValue. A
    // result that is not a Boolean would fail the cast.
    if (result != null)
      return (Boolean) result;
    return defaultValue;
  }
}
