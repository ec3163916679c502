/*
 * Protocol a gateway session used; Gateway.logOff picks its teardown path from it.
 */
package com.pelvaro.auth.impl;

//--------------------------------------------------------------------------------------------
public enum AGAuthProtocolType
{
  Legacy,
  Forms;
}
