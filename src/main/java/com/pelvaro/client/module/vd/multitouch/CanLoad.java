package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import app.logging2.Logger2;

/**
 * Decides whether the multitouch virtual driver(VD) is loaded
 *
 */
public final class CanLoad extends BaseCanLoad
{
    private static final String LOG_CAT = "MTVirtualDriver";

    /**
     * The result ignores the property source entirely, so this driver loads for every session
     * whatever the profile holds.
     */
    @Override
    public boolean shouldLoad(PropertySource properties)
    {
        // The MTVirtualDriver module is always turned on
        boolean enableMTVirtualDriver = true;

        Logger2.verbose(LOG_CAT, "shouldLoad: EnableMTVirtualDriver=" + enableMTVirtualDriver);
        return enableMTVirtualDriver;
    }
}
