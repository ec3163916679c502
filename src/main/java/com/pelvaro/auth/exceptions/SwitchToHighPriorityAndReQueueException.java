package com.pelvaro.auth.exceptions;

import com.pelvaro.auth.impl.AuthUtils;

/** AuthMan Exception designed to signal the situation when immediate re-queueing and
 *  switch to high-priority thread execution is necessary.
 *  */
public class SwitchToHighPriorityAndReQueueException extends AuthManException
{
	private static final long serialVersionUID = 5991820800893272410L;

	public SwitchToHighPriorityAndReQueueException(final String message) 
	{
		super(message);
		// Every construction is logged, including subclasses, so creating one only for a type
		// check still writes a log line.
		AuthUtils.logFormattedInfo("SwitchToHighPriorityAndReQueueException or subclass created");
	}
}
