package com.pelvaro.mvpn.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvaro.mvpn.exception.MvpnException;
import com.pelvaro.mvpn.exception.NetworkTunnelNotStartedException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the MicroVPN tunnel engine, which is not part of this source and no registry
 * serves. No tunnel can be started here: a start is answered with START_TUNNEL_FAILED, a stop is logged, and the calls that need a
 * running tunnel fail as the SDK does when it has not started, so callers take their untunnelled
 * path.
 */
public final class MicroVPNSDK {
    private static final String TAG = "MicroVPNSDK";

    private MicroVPNSDK() {
    }

    /** Answers START_TUNNEL_FAILED on the messenger, as the SDK does when it cannot start one. */
    public static void startTunnel(Context context, Messenger messenger, Bundle bundle) {
        Log.i(TAG, "No tunnel engine on this host; the tunnel is not started");
        try {
            messenger.send(Message.obtain(null, ResponseStatusCode.START_TUNNEL_FAILED.getId()));
        } catch (RemoteException e) {
            Log.w(TAG, "The caller is gone", e);
        }
    }

    public static void stopTunnel(Context context) {
        Log.i(TAG, "No tunnel engine on this host; nothing to stop");
    }

    public static void enableWebViewObjectForNetworkTunnel(Context context, WebView webView, WebViewClient client)
            throws NetworkTunnelNotStartedException, MvpnException {
        throw new NetworkTunnelNotStartedException("The network tunnel is not started");
    }

    public static void enableWebViewObjectForNetworkTunnel(Context context, WebView webView)
            throws NetworkTunnelNotStartedException, MvpnException {
        throw new NetworkTunnelNotStartedException("The network tunnel is not started");
    }

    public static X509Certificate getTunnelCertificate(Context context) throws CertificateException {
        throw new CertificateException("No tunnel certificate: the network tunnel is not started");
    }
}
