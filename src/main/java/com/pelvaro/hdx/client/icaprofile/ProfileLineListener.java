/*
 * Files each parsed ICA key/value into an IcaFileProfile under its section, with a null or empty
 * section stored as "Default". A key under [ApplicationServers] becomes the profile's
 * currentSection, so the last such key wins.
 */
package com.pelvaro.hdx.client.icaprofile;

class ProfileLineListener implements IniParser.IniEntryListener {
	final IcaFileProfile profile;
	
	ProfileLineListener(IcaFileProfile ica) {
		this.profile = ica;
	}

	@Override
	public void onSection(String sectionName) {
	}

	@Override
	public void onKeyValue(String section, String key, String value) {
		if(section==null || section.isEmpty()) {
			section = "Default";
		}
		if(section.equalsIgnoreCase("ApplicationServers"))
			profile.currentSection = key;
		
		profile.putProperty(PropertySource.PropertyReader.buildKey("user", section, key), value);
	}

	@Override
	public boolean onUnrecognizedLine(String section, String line) {
		return false;
	}
}
