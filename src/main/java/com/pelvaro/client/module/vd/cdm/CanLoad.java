/*
 * Decides whether the drive-mapping module loads: always when the CDM context is enabled,
 * otherwise only when the profile's SD card access level is nonzero; a zero level also sends an
 * analytics event.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import sessionservice.SessionManager;

import analytics.AnalyticsTracker;

public class CanLoad extends BaseCanLoad
{
    @Override
    public boolean shouldLoad(PropertySource source)
    {
        boolean contextEnabled = CDMContext.isCdmEnabled(SessionManager.getInstance().getContext());
        if (!contextEnabled)
        {
            int sdCardAccessLevel = PropertySource.PropertyReader.getInt(source, ICAProfile.sdCardAccessLevelKey, 10, 0);
            // Any nonzero level, whatever its value, allows loading.
            boolean result = sdCardAccessLevel != 0;
            if (!result)
            {
                AnalyticsTracker.getInstance().trackEvent("Client_Drive_Mapping", "Storage_Access_Level", "No_Access");
            }
            return result;
        }
        else
        {
            return true;
        }
    }
}
