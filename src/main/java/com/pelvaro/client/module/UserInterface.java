/*
 * Abstract module type that fixes the two queries a user interface answers.
 */
package com.pelvaro.client.module;

public abstract class UserInterface extends ICAModule {

	UserInterface(ModuleParameters params) {
		super(params);
	}

	public abstract String getClientDirectory();

	public abstract boolean isSoundEnabled();
}
