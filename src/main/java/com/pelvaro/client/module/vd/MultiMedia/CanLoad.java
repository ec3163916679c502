/*
 * Decides whether the multimedia driver loads by reading the boolean EnableMMA property, passing
 * true as the default, and logs the value before returning it.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import app.logging2.Logger2;

/**
 * Decides whether the Multi-Media Acceleration (MMA) virtual-driver is loaded
 */
public final class CanLoad extends BaseCanLoad
{
    private static final String LOG_CAT = "MMA: driver";

    @Override
    public boolean shouldLoad(PropertySource propertySource)
    {
        boolean enable_mma = PropertySource.PropertyReader.getBoolean(propertySource, "EnableMMA", true);
        Logger2.debug(LOG_CAT, "shouldLoad: EnableMMA=" + enable_mma);
        return enable_mma;
    }
}
