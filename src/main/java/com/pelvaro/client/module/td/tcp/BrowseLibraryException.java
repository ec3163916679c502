/*
 * Stores a resource key and looks it up in the LocalizedStrings bundle on each getMessage call, so
 * the user message equals getMessage.
 */
package com.pelvaro.client.module.td.tcp;

import com.pelvaro.hdx.client.LocalizedStrings;

import java.io.IOException;

public class BrowseLibraryException
extends IOException
{
	public BrowseLibraryException( String messageKey)
	{
		this.messageKey = messageKey;
	}

	@Override
	public String getMessage()
	{
		return LocalizedStrings.getBundle().getString( messageKey);
	}

	public String getUserLocalizedMessage()
	{
		return getMessage();
	}

	private final String messageKey;
}
