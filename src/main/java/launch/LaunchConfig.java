package launch;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import userinfo.UserInfo;

/**
 * What a session was launched with: the launch intent (its extras are the launch's global
 * settings, such as the resource type) and the configuration service's user info that it carries.
 * readIntent, then load, before the session reads it.
 */
public class LaunchConfig {
    private final Context context;
    private Intent intent = new Intent();
    private UserInfo userInfo;

    public LaunchConfig(Context context) {
        this.context = context;
    }

    public void readIntent(Intent launchIntent) {
        if (launchIntent != null) {
            this.intent = launchIntent;
        }
    }

    /** Reads the configuration service's user info out of the launch intent. */
    public void load() {
        userInfo = new UserInfo(intent);
    }

    public Intent getGlobalSetting() {
        return intent;
    }

    public UserInfo getUserInfo() {
        if (userInfo == null) {
            load();
        }
        return userInfo;
    }

    /**
     * Whether the profile's screen layout (0: fit the device) can be honoured in this
     * configuration: only on a large screen.
     */
    public boolean isSupported(Configuration config, PropertySource profile) {
        int layout = PropertySource.PropertyReader.getInt(profile, ICAProfile.screenLayoutKey, 10, 0);
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout != 0 && size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
