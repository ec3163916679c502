/*
 * The two questions the client asks of the Intune SDK: management status and primary user.
 */
package com.pelvaro.sdk.appcore.intune;

import android.content.Context;

public interface IntuneSdkBridge {
  boolean isManagedByIntune(final Context context);
  String getPrimaryUser();
}
