package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ModuleException;

/**
 * This is a generic exception that is thrown when a VirtualDriver terminates.
 * This exception is associated with the VirtualDriver to some extent, as it can
 * reference the driver it came from.
 * 
 * 
 */
public class VirtualDriverException extends ModuleException
{
/**
 * @param e
 *            the nested exception that caused this one
 * @param vd
 *            the virtual driver that is terminating.
 */
public VirtualDriverException(Throwable e, VirtualDriver vd)
	{
	// Keeps the cause and the driver, so a handler can tell which driver ended and why.
	super(e, vd);
	}
}
