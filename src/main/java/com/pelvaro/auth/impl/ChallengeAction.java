/*
 * Maps an error code from an authentication challenge to what should happen to the token: discard
 * it alone, or destroy its token family or creds family.
 */
package com.pelvaro.auth.impl;

import java.util.HashMap;
import java.util.Map;

//--------------------------------------------------------------------------------------------
public enum ChallengeAction
{
  DiscardToken,
  DestroyTokenFamily,
  DestroyCredsFamily;

  /**
   * Keys are case-sensitive and mix lower and camel case, so lookups must use the exact spelling.
   */
  private static final Map<String, ChallengeAction> actionsByError;

  static
  {
    actionsByError = new HashMap<String, ChallengeAction>();
    actionsByError.put("notoken", DiscardToken);
    actionsByError.put("expired", DiscardToken);
    actionsByError.put("notforthisservice", DiscardToken);
    actionsByError.put("nottrusted", DiscardToken);
    actionsByError.put("invalidtoken", DiscardToken);
    actionsByError.put("badpassword", DestroyCredsFamily);
    actionsByError.put("invalidAudience", DiscardToken);
    actionsByError.put("signatureinvalid", DiscardToken);
    actionsByError.put("decryptfailed", DiscardToken);
    actionsByError.put("wrongclaims", DestroyTokenFamily);
    actionsByError.put("passwordClaimNotFound", DestroyTokenFamily);
    actionsByError.put("gatewayclaimsinconsistent", DestroyTokenFamily);
    actionsByError.put("tokenSignatureNotVerified", DiscardToken);
    actionsByError.put("badaccount", DestroyCredsFamily);
  }

  /**
   * Unknown codes, and null, fall back to the broadest token action: "expired" gives DiscardToken,
   * but "Expired" gives DestroyTokenFamily.
   */
  static ChallengeAction fromErrorCode(String error)
  {
    if (actionsByError.containsKey(error))
    {
      return actionsByError.get(error);
    }
    else
    {
      return DestroyTokenFamily;
    }
  }
}
