package netutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * The device's network as the location checks see it: which network is active, and whether any is.
 */
public class PreferenceAccess {

    private static ConnectivityManager manager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** An id of the active network, -1 when there is none. */
    public static int getNetworkId(Context context) {
        ConnectivityManager cm = manager(context);
        Network network = cm == null ? null : cm.getActiveNetwork();
        return network == null ? -1 : network.hashCode();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = manager(context);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkDisabled(Context context) {
        return !isNetworkAvailable(context);
    }
}
