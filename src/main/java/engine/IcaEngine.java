package engine;

import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

/**
 * What a session's engine is launched with: the client key of the launch, and the engine features
 * that the session stack, its audio and analytics, touch input and auto client reconnect ask about.
 */
public class IcaEngine {
    private final String clientKey;
    private final boolean audioV2Enabled;
    private final boolean capabilityEnabled;
    private final boolean touchSupported;
    private final boolean acrEnabled;

    public IcaEngine(String clientKey, boolean audioV2Enabled, boolean capabilityEnabled,
                     boolean touchSupported, boolean acrEnabled) {
        this.clientKey = clientKey;
        this.audioV2Enabled = audioV2Enabled;
        this.capabilityEnabled = capabilityEnabled;
        this.touchSupported = touchSupported;
        this.acrEnabled = acrEnabled;
    }

    public String getClientKey() {
        return clientKey;
    }

    public boolean isAudioV2Enabled() {
        return audioV2Enabled;
    }

    public boolean isCapabilityEnabled() {
        return capabilityEnabled;
    }

    public boolean supportsTouch() {
        return touchSupported;
    }

    public boolean isAcrEnabled() {
        return acrEnabled;
    }

    /**
     * The first option the mobile device channel is set up with: the profile's audio input
     * setting (0 turns audio capture off).
     */
    public int getDisplayOptions(PropertySource profile) {
        return PropertySource.PropertyReader.getInt(profile, ICAProfile.audioSettingKey, 10, 2);
    }

    /**
     * The second option: the profile's orientation setting (0 rotates freely, 1 and 2 pin one).
     */
    public int getInputOptions(PropertySource profile) {
        return PropertySource.PropertyReader.getInt(profile, ICAProfile.screenOrientationKey, 10, 0);
    }
}
