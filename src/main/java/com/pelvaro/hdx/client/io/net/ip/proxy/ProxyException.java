/*
 * Proxy error that carries a message key, an optional overview key and optional format arguments,
 * turned into text from the localized bundle only when getLocalizedMessage is called.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.util.LocalizedIOException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ProxyException extends LocalizedIOException {
  private String overViewKey;

  public ProxyException(String messageKey, Throwable cause, String overViewKey) {
    super(messageKey, cause, null);
    initCause(cause);
    this.overViewKey = overViewKey;
  }

  public ProxyException(String messageKey, String overViewKey) {
    super(messageKey, null, null);
    this.overViewKey = overViewKey;
  }

  public ProxyException(String messageKey, Object[] params) {
    super(messageKey, null, params);
    this.overViewKey = null;
  }

  public ProxyException(String messageKey, Throwable cause, Object[] params) {
    super(messageKey, cause, params);
    initCause(cause);
    overViewKey = null;
  }

  public ProxyException(String messageKey, String overViewKey, Object[] params) {
    super(messageKey, null, params);
    this.overViewKey = overViewKey;
  }

  public ProxyException(
      String messageKey, Throwable cause, String overViewKey, Object[] messageArgs) {
    super(messageKey, cause, messageArgs);
    initCause(cause);
    this.overViewKey = overViewKey;
  }

  /**
   * Overview text, when set, comes first with a blank line after it, then the message text;
   * arguments fill placeholders in the joined text, e.g. overview "Tunnel failed", message "Bad
   * auth {0}" and ["NTLM"] give "Tunnel failed\n\nBad auth NTLM". A missing key makes
   * ResourceBundle.getString throw MissingResourceException.
   */
  public String getLocalizedMessage() {
    ResourceBundle bundle = LocalizedStrings.getBundle();
    String overViewMsg = null;
    if (overViewKey != null) {
      overViewMsg = bundle.getString(overViewKey);
    }
    String msg = bundle.getString(super.getErrorKey());
    if (overViewMsg != null) {
      msg = overViewMsg + "\n\n" + msg;
    }
    Object[] parms = getObjectArray();
    if (parms != null) {
      msg = MessageFormat.format(msg, parms);
    }
    return msg;
  }
}
