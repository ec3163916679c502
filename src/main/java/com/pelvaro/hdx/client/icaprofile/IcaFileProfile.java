/*
 * Parses ICA file text line by line in the constructor and stores each entry under its section
 * through ProfileLineListener. Lookups try the section of the application named under
 * [ApplicationServers], then WFClient for ClientName only, then the bare key. Anything this layer
 * lacks falls through to base.
 */
package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.LogHelper.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import static com.pelvaro.hdx.client.icaprofile.PropertySource.PropertyReader.buildKey;

class IcaFileProfile extends FallbackProperties {
	
	final String content;

	// Section named by the last key found under [ApplicationServers]
	String currentSection;

	IcaFileProfile(PropertySource base, String content) throws IOException {
		super(base);
		this.content = content;

		Logger logger = LogHelper.createLogger(4, 256, "ICAFILE.");
		StringReader stringReader = new StringReader(content);

		Runnable fnc = HdxUtil.closeThenRun(stringReader, logger);
		BufferedReader reader = new BufferedReader(stringReader);
		fnc = HdxUtil.closeThenRun(reader, logger, fnc);

		String sectionName = null;
		ProfileLineListener action = new ProfileLineListener(this);
		try {
			while(true) {
				String line = reader.readLine();
				if(line==null) break;
				// parseLine keeps no state, so the current section is passed from one line to the
				// next.
				sectionName = IniParser.parseLine(line, sectionName, action);
			}
		} finally {
			fnc.run();
		}
	}

	@Override
	public String getProperty(String key) {
		String value = super.getProperty(buildKey("user", (currentSection), key));
		if (value == null && "ClientName".equals(key)) {
			value = super.getProperty(buildKey("user", "WFClient", key));
		}
		return (value == null) ? super.getProperty(key) : value;
	}
}
