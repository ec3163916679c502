/*
 * Loads the clipboard module only when the profile's clipboard access property is true; a missing
 * property counts as false.
 */
package com.pelvaro.client.module.vd.clipboard;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

public final class CanLoad extends BaseCanLoad {

	@Override
	public boolean shouldLoad(PropertySource properties) {
		return PropertySource.PropertyReader.getBoolean(properties, ICAProfile.clipboardAccessKey, false);
	}

}
