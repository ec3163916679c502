package com.pelvaro.sdk.appcore.intunemam;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.sdk.appcore.intune.IntuneSdkBridge;
import com.pelvaro.sdk.logging.api.Logger;

/**
 * Tries to decide, whether the application is controlled by the Intune SDK.
 */
public class IntuneMamSdkImpl implements IntuneSdkBridge {

  private final static Logger LOG = Logger.getLogger("IntuneMamSdkImpl");

  MamComponentsReflector components;
  MamUserInfoReader userInfo;
  MamPolicyManagerReflector policyManager;

  public IntuneMamSdkImpl() {
    components = new MamComponentsReflector();
    userInfo = new MamUserInfoReader(components);
    policyManager = new MamPolicyManagerReflector();
  }

  @Override
  public boolean isManagedByIntune(final Context context) {

    // Each check returns false at the first failure, so later checks run only when earlier ones
    // pass.
    LOG.debug1("Checking if App is Intune Managed...");

    // Check if Company Portal exists
    if (!MamReflectionUtils.isCompanyPortalInstalled(context))
      return false;
    LOG.debug1("Company Portal exists.");

    // Check if app is Intune SDK integrated
    if (!components.isAvailable())
      return false;
    LOG.debug1("App is Intune SDK integrated.");

    // Logs zeros when the version class cannot be read.
    LOG.info("Intune SDK = " + new IntuneSdkVersion().toString());

    // Verify Company Portal special signing key to make sure
    // the real Company Portal is installed, not faked one.
    if (!components.isCompanyPortalInstalled(context))
      return false;
    LOG.debug1("Verified CompanyPortal signature.");

    // Check if device is Intune MAM enrolled
    if (TextUtils.isEmpty(userInfo.getPrimaryUser()))
      return false;
    LOG.debug1("Device is Intune MAM enrolled.");

    // Check if app is assigned to the current Intune user
    if (!policyManager.isIdentityManaged(userInfo.getPrimaryUser()))
      return false;
    LOG.debug1("App is assigned to the current Intune user.");

    return true;
  }

  @Override
  public String getPrimaryUser() {
    return userInfo.getPrimaryUser();
  }
}
