/*
 * Turns the platform's network callbacks into a yes-or-no signal for a single listener: true when
 * a network becomes available, false when one is lost.
 */
package network;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Passes the default network's comings and goings on to its listener.
 */
public class NetworkCallback extends ConnectivityManager.NetworkCallback {

    private NetworkChangeListener listener;

    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAvailable(Network network) {
        // Events that arrive before setListener runs are dropped.
        if (listener != null) {
            listener.onNetworkChanged(true);
        }
    }

    @Override
    public void onLost(Network network) {
        if (listener != null) {
            listener.onNetworkChanged(false);
        }
    }
}
