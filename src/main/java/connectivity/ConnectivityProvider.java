/*
 * Supplies network location services through the LocationDependencies interface, building each one
 * from the context and environment fixed at construction.
 */
package connectivity;

import android.content.Context;

import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.impl.network.NetworkLocationManager;
import com.pelvaro.auth.impl.network.NetworkLocationService;

import location.LocationDependencies;

/**
 * Gives each store a network location manager of this app's context and environment.
 */
public class ConnectivityProvider implements LocationDependencies {
    private final Context context;
    private final AuthEnvironment environment;

    public ConnectivityProvider(Context context, AuthEnvironment environment) {
        this.context = context;
        this.environment = environment;
    }

    @Override
    public NetworkLocationService create() {
        // Makes a new manager on every call; no instance is cached or shared between callers.
        return new NetworkLocationManager(context, environment);
    }
}
