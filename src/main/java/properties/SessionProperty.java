package properties;

import com.pelvaro.hdx.client.icaprofile.PropertySource;

/**
 * One session setting: a switch read from the session's profile and the value that goes with it
 * (the SENS channel's CST flow switch and the application name it names in its prompts).
 */
public class SessionProperty {
    private final String key;
    private final boolean defaultEnabled;
    private final String value;

    public SessionProperty(String key, boolean defaultEnabled, String value) {
        this.key = key;
        this.defaultEnabled = defaultEnabled;
        this.value = value;
    }

    public boolean isPropertyEnabled(PropertySource profile) {
        return PropertySource.PropertyReader.getBoolean(profile, key, defaultEnabled);
    }

    /** Null when the session has no value for it; callers then use their default. */
    public String getPropertyValue() {
        return value;
    }
}
