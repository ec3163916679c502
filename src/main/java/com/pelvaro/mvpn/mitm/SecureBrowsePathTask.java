/*
 * Asks the gateway, through GatewayRewriteMode using the configured URL, user-agent and SSL socket
 * factory, for a response whose "SB:" line names the secure-browse prefix. call() returns TRUE
 * only when such a line is found; a TunnelException yields FALSE, and the found path is only
 * logged.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.text.TextUtils;

import net.SslSocketFactories;

import com.pelvaro.mvpn.exception.TunnelException;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.concurrent.Callable;

/**
 * Fetches the secure browse prefix from the gateway.
 */

public class SecureBrowsePathTask implements Callable<Boolean> {

  private final static MitmLogger logger = MitmLogger.getInstance();

  private final TunnelConfiguration configuration;
  private final String url;
  private final String userAgent;
  private final Context context;

  public SecureBrowsePathTask(TunnelConfiguration configuration, Context context) {
    this.context = context;
    this.configuration = configuration;
    this.url = this.configuration.getUrl();
    this.userAgent = this.configuration.getUserAgent();
  }


  public static String parseSecureBrowsePath(String value) {

    if (!TextUtils.isEmpty(value)) {
      // Splits on LF or CRLF; e.g. "A\r\nSB:abc" returns "abc", and the first "SB:" line wins.
      // Null, empty or no match returns null.
      String[] lines = value.split("\\r?\\n");
      if (lines.length > 0) {
        for (String line : lines) {
          if (line.startsWith("SB:")) {
            return line.substring(3);
          }
        }
      }
    }
    return null;
  }


  // Intentionally a no-op.
  private static void discardPath(String threeSlashedPath) {

  }


  @Override
  public Boolean call() {
    Boolean done = Boolean.FALSE;

    try {
      // A TunnelException from this setup or from execute() is logged below and leaves the result
      // FALSE.
      GatewayRewriteMode rewriteMode =
          new GatewayRewriteMode(this.url, this.userAgent, context, this.configuration,
                                 SslSocketFactories.createSocketFactory(context, this.configuration));
      String path = parseSecureBrowsePath(rewriteMode.execute());

      if (null != path) {
        discardPath("/" + path + "/");
        done = Boolean.TRUE;
        logger.logDebug("MITMv2-SbPath", "VPN will use the following secureBrowse prefix: "
                            + path, null);      }

    } catch (TunnelException e) {
      logger.logWarning("MITMv2-SbPath", "Invalid configuration exception: " + e
                            .getMessage(), null);
    }

    return done;
  }
}
