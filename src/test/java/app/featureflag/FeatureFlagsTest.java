/*
 * Checks that FeatureFlags answers each flag per store from values FeatureFlagPrefs already holds,
 * which FeatureFlags.init loads. The stored key is the store id as encodeStoreId gives it, a
 * colon, then the flag's string resource value. Here the flag is true for store A only.
 */
package app.featureflag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeatureFlagsTest {

    @Test
    public void answersEachStoreWithItsOwnValue() {
        Context context = RuntimeEnvironment.getApplication();
        // A value the flag source gave store A in an earlier run, kept by FeatureFlagPrefs.
        String flag = context.getString(R.string.rfandroid_8456_file_upload);
        // The value is stored before init so that it is among the values init loads.
        FeatureFlagPrefs.storeFlag(context, FeatureFlagManager.encodeStoreId("https://a.example.com") + ":" + flag, true);
        FeatureFlags.init(context);
        FeatureFlags flags = FeatureFlags.getInstance();

        // The store address is matched without case and trailing slash.
        assertTrue(flags.isFeatureEnabled(R.string.rfandroid_8456_file_upload, "https://A.example.com/"));
        // Another store, and another flag for the same store, have no stored value and answer
        // false.
        assertFalse(flags.isFeatureEnabled(R.string.rfandroid_8456_file_upload, "https://b.example.com"));
        assertFalse(flags.isFeatureEnabled(R.string.rfandroid_7537_vpn_ga, "https://a.example.com"));
    }
}
