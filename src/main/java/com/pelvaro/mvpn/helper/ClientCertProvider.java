package com.pelvaro.mvpn.helper;

import android.content.Context;
import android.os.Bundle;

/**
 * Where the micro-VPN gets its client certificate: a bundle for the current cert, or for a new one
 * after revoking the cert with the given id; null when none is given.
 */
public interface ClientCertProvider {
    Bundle getCurrentCert(Context context, boolean discardCurrentCertOnDemand);

    Bundle revokeCert(Context context, boolean discardCurrentCertOnDemand, String certId);
}
