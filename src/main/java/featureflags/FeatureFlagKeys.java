package featureflags;

import android.content.Context;

import app.featureflag.FeatureFlagManager;
import com.pelvaro.client.Receiver.util.DeviceInfo;

/**
 * The keys under which the flag source knows this device and a store: the MAM SDK passes them on
 * as the identity's device and customer ids.
 */
public final class FeatureFlagKeys {

    private FeatureFlagKeys() {
    }

    /** The flag source's user is the device. */
    public static String getUserKey(Context context) {
        return DeviceInfo.getDeviceId();
    }

    /** A store's id as the flag source keys it, from the store's address. */
    public static String getStoreId(String storeAddress) {
        return storeAddress == null ? null : FeatureFlagManager.encodeStoreId(storeAddress);
    }
}
