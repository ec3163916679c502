/*
 * Loads the NSAP module only when its feature flag is on, ignoring the profile.
 */
package com.pelvaro.client.module.vd.nsap

import com.pelvaro.client.module.BaseCanLoad
import com.pelvaro.hdx.client.icaprofile.PropertySource

class CanLoad : BaseCanLoad() {
    override fun shouldLoad(profile: PropertySource?): Boolean {
        return isNSAPEnabledInFeatureFlag()
    }
}
