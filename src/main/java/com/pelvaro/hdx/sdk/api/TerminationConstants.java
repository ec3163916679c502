/*
 * Named int status codes for termination outcomes, available to any class that implements the
 * interface.
 */
package com.pelvaro.hdx.sdk.api;

public interface TerminationConstants {

	public static final int TERMINATION_SUCCESSFUL = 0;
   	public static final int TERMINATION_CANCELED = -1;
	public static final int TERMINATION_DISCONNECTED = 5;
	public static final int TERMINATION_LOGGEDOFF = 6;
	public static final int TERMINATION_FAILED = 20;

}
