package gateway;

import android.content.Context;

import clientcert.MvpnLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * The gateway's URLs for proxied traffic: a tunnelled request goes to the proxy prefix followed
 * by scheme/host[:port]/path. As a task it asks whether the gateway at the given URL answers
 * (secure browsing enabled).
 */
public class GatewayUrls implements Callable<Boolean> {
    private static final String TAG = "MVPN-MITM-GatewayUrls";
    private static final String PROXY_PREFIX = "/";
    private static final int TIMEOUT = 30000;

    private final String url;
    private final String userAgent;
    private final Context context;

    public GatewayUrls(String url, String userAgent, Context context) {
        this.url = url;
        this.userAgent = userAgent;
        this.context = context;
    }

    public static String getProxyPrefix() {
        return PROXY_PREFIX;
    }

    @Override
    public Boolean call() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            MvpnLogger.getInstance().logDebug(TAG, "Gateway answered " + code);
            return code >= 200 && code < 400;
        } finally {
            connection.disconnect();
        }
    }
}
