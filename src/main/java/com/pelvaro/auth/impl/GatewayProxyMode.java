/*
 * Proxy style of a gateway session; AgSession.translateUrl rewrites URLs per mode.
 */
package com.pelvaro.auth.impl;

//--------------------------------------------------------------------------------------------
public enum GatewayProxyMode
{
  SG,
  ENTCVPN;
}
