package network;

import android.net.ConnectivityManager;

/**
 * Told when the default network comes or goes. It keeps the callback that ReceiverHelper registered
 * for it, so that the same object can be unregistered later.
 */
public abstract class NetworkChangeListener {

    private ConnectivityManager.NetworkCallback callback;

    public abstract void onNetworkChanged(boolean available);

    public void registerCallback(ConnectivityManager.NetworkCallback callback) {
        this.callback = callback;
    }

    public ConnectivityManager.NetworkCallback getCallback() {
        return callback;
    }

    public void clearCallback() {
        callback = null;
    }
}
