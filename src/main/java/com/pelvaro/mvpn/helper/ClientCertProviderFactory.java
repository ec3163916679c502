package com.pelvaro.mvpn.helper;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.appcore.api.MamSdk;

/**
 * Gives the certificate provider of the app's managed client (MamSdk): the agent app or the
 * management server hands out the cert; an unmanaged app has none.
 */
public final class ClientCertProviderFactory {
    private ClientCertProviderFactory() {
    }

    public static ClientCertProvider getProvider(Context context) {
        return new ClientCertProvider() {
            @Override
            public Bundle getCurrentCert(Context ctx, boolean discardCurrentCertOnDemand) {
                return MamSdk.getInstance(ctx, null).getCert(ctx, discardCurrentCertOnDemand);
            }

            @Override
            public Bundle revokeCert(Context ctx, boolean discardCurrentCertOnDemand, String certId) {
                return MamSdk.getInstance(ctx, null).revokeCert(ctx, discardCurrentCertOnDemand, certId);
            }
        };
    }
}
