/*
 * Holds one process-wide instance that forwards to MamSdk for the gateway FQDN list and the tunnel
 * configuration.
 */
package com.pelvaro.mvpn.helper;

import android.content.Context;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.List;

/**
 * What the micro-VPN asks of the app's managed client: the gateway names and the tunnel
 * configuration.
 */
public final class GatewayHelper {
    private static GatewayHelper instance;
    private final Context context;

    private GatewayHelper(Context context) {
        // The application context is kept when there is one, so the singleton does not hold on to
        // an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GatewayHelper getInstance(Context context) {
        // Only the first caller's context is kept; the contexts of later callers are ignored here.
        if (instance == null) {
            instance = new GatewayHelper(context);
        }
        return instance;
    }

    public List<String> getAgFqdnList(Context ctx) {
        return MamSdk.getInstance(ctx, null).getAGFQDNList(ctx);
    }

    public TunnelConfiguration getTunnelConfiguration() {
        return MamSdk.getInstance(context, null).getTunnelConfiguration();
    }
}
