package tunnel;

import android.content.Context;

import com.pelvaro.mvpn.exception.TunnelException;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import net.SslSocketFactories;

/**
 * Remakes the gateway's socket factory once the FIPS provider is in place, so that its TLS
 * context comes from that provider.
 */
public final class SslSetup {
    private SslSetup() {
    }

    public static SslSocketFactories initialize(Context context) throws TunnelException {
        return SslSocketFactories.create(context, TunnelConfiguration.getInstance(context));
    }
}
