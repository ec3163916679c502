/*
 * ProxyException tagged with Marker; HttpProxy throws it when it stops trying to authenticate.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.hdx.client.util.Marker;

class FatalProxyException extends ProxyException implements Marker {
  public FatalProxyException(String message, String overviewId) {
    super(message, overviewId);
  }
}
