/*
 * Decides whether the audio channel module should load. It returns true only when both native
 * library checks pass and the audio setting read from the profile is nonzero; otherwise it returns
 * false.
 */
package com.pelvaro.client.module.vd.audio;

import com.badlogic.gdx.audio.io.VorbisDecoder;
import com.pelvaro.VorbisEncoder.VorbisEncoder;
import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import app.logging2.Logger2;

public final class CanLoad extends BaseCanLoad {

    @Override
    public boolean shouldLoad(final PropertySource propertySource)
    {
        boolean load = false;

        // If either native check fails, the profile is never read and load stays false.
        if (!VorbisDecoder.c() || !VorbisEncoder.isbLibLoaded()) {
            Logger2.warn("CTX_AUDIO", "Not loading audio virtual channel due to unavailability of native libs");
        }
        else
        {
            final int playWithToys = PropertySource.PropertyReader.getInt(propertySource,
                                                                          ICAProfile.audioSettingKey,
                                                                          10,
                                                                          2);

            // Zero disables the channel and any other value enables it, the same test the driver's
            // initialize applies to recording.
            load = playWithToys != 0;
        }
        return load;
    }
}
