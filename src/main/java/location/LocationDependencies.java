package location;

import com.pelvaro.auth.impl.network.NetworkLocationService;

/**
 * Makes the network location service that a store's beacons are checked with.
 */
public interface LocationDependencies {
    NetworkLocationService create();
}
