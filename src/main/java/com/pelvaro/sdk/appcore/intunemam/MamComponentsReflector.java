/*
 * Looks up the Intune SDK's MAMComponents class and two of its static methods once, in the
 * constructor, and later invokes them through MamReflectionUtils. If a lookup fails, the error is
 * logged and the object stays usable, with calls returning null or false.
 */
package com.pelvaro.sdk.appcore.intunemam;

import android.content.Context;

import com.pelvaro.sdk.logging.api.Logger;

import java.lang.reflect.Method;

class MamComponentsReflector {

  private final static Logger LOG = Logger.getLogger("IntuneMamComponents");

  private boolean available;

  private Method getMethod;

  private Class<?> mamComponentsClass;

  private Method isCompanyPortalInstalledMethod;

  public MamComponentsReflector() {
    try {
      String cls = "com.microsoft.intune.mam.client.app.MAMComponents";
      mamComponentsClass = Class.forName(cls);

      String method = "get";
      getMethod = mamComponentsClass.getMethod(method, Class.class);

      method = "isCompanyPortalInstalled";
      isCompanyPortalInstalledMethod = mamComponentsClass.getMethod(method, Context.class);

      // Assigned last, so a failure at either method lookup leaves it false even when the class
      // itself was found.
      available = true;

    } catch (ClassNotFoundException e) {
      LOG.critical("Failed to find MAMComponents class: " + "com.microsoft.intune.mam.client.app" +
              ".MAMComponents", e);
    } catch (NoSuchMethodException e) {
      LOG.critical("Failed to find MAMComponents get method", e);
    }
  }

  public Object getComponent(Class<?> component) {
    // A static call, hence the null target. It yields null when the method was not found or the
    // call failed.
    return MamReflectionUtils.invokeMethod(getMethod, null, new Object[]{component});
  }

  public boolean isAvailable() {
    return available;
  }

  public boolean isCompanyPortalInstalled(Context context) {
    return MamReflectionUtils.invokeBooleanMethod(
            isCompanyPortalInstalledMethod,
            null,
            new Object[]{context},
            false);
  }
}
