/*
 * Callback that supplies a smartcard PIN as a String on request.
 */
package com.pelvaro.cck.jsse.ssl;

public interface SmartcardPINCallback
{
    public String getSmartcardPIN();
}
