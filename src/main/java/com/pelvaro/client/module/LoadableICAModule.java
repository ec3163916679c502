/*
 * Module base whose subclasses are set up through initialize with a property source, which may
 * throw ModuleException.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.icaprofile.PropertySource;

public abstract class LoadableICAModule extends ICAModule {

    protected LoadableICAModule(ModuleParameters params) {
        super(params);
    }

    public abstract void initialize(PropertySource moduleContext) throws ModuleException;
}
