/*
 * An IOException that keeps the name of the INI file that failed to load.
 */
package com.pelvaro.hdx.client.icaprofile;

import java.io.IOException;

class IniFileException extends IOException {
	private String gFilename;

	public IniFileException(String filename) {
		gFilename = filename;
	}
}
