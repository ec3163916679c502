/*
 * Default user interface module; it reports the user directory as the client directory and always
 * reports sound as enabled.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.HdxUtil;

import java.net.URL;

/**
 * Default user interface module
 */
public class UIModule extends UserInterface {
	private static final int MODULE_VERSIONH_CLIENT_INFO = 0x07;
	private static final ModuleParameters UI_MODULE_PARAMETERS = new ModuleParameters("User Interface", 0, 1, MODULE_VERSIONH_CLIENT_INFO, null,null,null,0,1);

	public UIModule() {
		super(UI_MODULE_PARAMETERS);
	}

	public String getClientDirectory() {
		// Returns the file part of the user directory URL, or null when no URL is available.
		URL dir = HdxUtil.getUserDirUrl();
		return dir != null ? dir.getFile() : null;
	}

	public boolean isSoundEnabled() {
		return true;
	}
}
