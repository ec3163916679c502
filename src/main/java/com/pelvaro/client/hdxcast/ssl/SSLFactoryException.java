/*
 * A checked IOException thrown when no TLS socket factory can be built. It carries a reason and,
 * optionally, a cause.
 */
package com.pelvaro.client.hdxcast.ssl;

import java.io.IOException;

public class SSLFactoryException extends IOException
{
	public SSLFactoryException(String reason)
	{
		super(reason);
	}

	public SSLFactoryException(String reason, Throwable exception) {
		super(reason, exception);
	}

}
