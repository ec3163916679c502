/*
 * Carries a technical message for IOException plus a separate user-facing localised text, which
 * getUserLocalizedMessage returns.
 */
package com.pelvaro.client.module.td.tcp;

import java.io.IOException;

public final class BrowseFailedException extends IOException {

	private final String localisedMessage;
	
	public BrowseFailedException(String message, String localisedMessage) {
		super(message);
		this.localisedMessage = localisedMessage;
	}
	
	public String getUserLocalizedMessage() {
		return localisedMessage;
	}
}
