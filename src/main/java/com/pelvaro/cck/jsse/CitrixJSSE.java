package com.pelvaro.cck.jsse;

import java.security.Provider;

/**
 * The crypto kit's JSSE provider, registered under the name "CitrixJSSE" that the app's own TLS
 * code looks for (and skips when it wants the platform's TLS). The kit's sockets come from
 * com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory.
 */
public final class CitrixJSSE extends Provider {
    public CitrixJSSE() {
        super("CitrixJSSE", "1.0", "Crypto kit JSSE provider");
    }
}
