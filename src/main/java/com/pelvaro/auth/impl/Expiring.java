/*
 * Declares one accessor for the date an object expires.
 */
package com.pelvaro.auth.impl;

import java.util.Date;

public interface Expiring {
	Date getExpiryDate();
}
