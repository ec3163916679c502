package com.pelvaro.mvpn.helper;

import com.pelvaro.sdk.logging.api.Logger;

/**
 * The MVPN code's SDK logger.
 */
public final class MvpnLog {
    public static final Logger logger = Logger.getLogger("MVPN");

    private MvpnLog() {
    }
}
