package com.pelvaro.client.module.vd;

/**
 * DisplayQuery contains the display query methods that the VD uses.
 */
public interface DisplayQuery {
	/**
	 * 
	 * @return the client color mode
	 */
	int getColorMode();

}
