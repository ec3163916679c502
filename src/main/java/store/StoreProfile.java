package store;

import android.content.Context;
import android.os.Build;

/**
 * The platform profile that a session runs against: ThinwireVirtualDriver sizes its cache by the
 * profile's API level.
 */
public final class StoreProfile {
    private final int apiLevel;

    private StoreProfile(int apiLevel) {
        this.apiLevel = apiLevel;
    }

    public static StoreProfile forStore(Context context) {
        return new StoreProfile(Build.VERSION.SDK_INT);
    }

    public int getApiLevel() {
        return apiLevel;
    }
}
