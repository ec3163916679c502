/*
 * Interface for drivers that can switch mouse feedback and ZL mode on or off.
 */
package com.pelvaro.client.module.wd;

public interface AbstractZLDriver {
	void setMouseFeedback(boolean z);
	void setZLMode(boolean z);
}
