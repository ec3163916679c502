/*
 * Abstract module base whose descriptive metadata is all read from one ModuleParameters object
 * given at construction; capability support does nothing by default.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.capability.CapabilityList;

import java.util.Date;

public abstract class ICAModule {
    public static final int ANSI_ASCII_ENCODING = 0;
    public static final int NAME_ENUMERATOR = 7;
    public static final int NAME_RESOLVER = 6;
    public static final int PROTOCOL_DRIVER = 4;
    public static final int SCRIPTING = 8;
    public static final int TRANSPORT_DRIVER = 5;
    public static final int UNICODE_ENCODING = 1;
    public static final int USER_INTERFACE = 0;
    /**
     * USER_INTERFACE_EXT shares value 1 with UNICODE_ENCODING, and USER_INTERFACE shares 0 with
     * ANSI_ASCII_ENCODING, so values alone don't tell the groups apart.
     */
    public static final int USER_INTERFACE_EXT = 1;
    public static final int VIRTUAL_DRIVER = 3;
    public static final int WINSTATION_DRIVER = 2;
    private final ModuleParameters params;

    public final String getDisplayName() {
        return this.params.displayName;
    }

    public String getHostModuleName() {
        return this.params.hostModuleName;
    }

    public final int getModuleClass() {
        return this.params.moduleClass;
    }

    public final Date getModuleDate() {
        return this.params.moduleDate;
    }

    /**
     * Without a set name this falls back to the simple class name plus ".class": com.a.Foo gives
     * "Foo.class", while a class in the default package keeps its whole name.
     */
    public String getModuleName() {
        String moduleName = this.params.moduleName;
        if (moduleName != null) {
            return moduleName;
        }
        String name = getClass().getName();
        int i = name.lastIndexOf('.');
        if (i > 0) {
            name = name.substring(i + 1);
        }
        return name + ".class";
    }

    public final int getModuleSize() {
        return this.params.moduleSize;
    }

    public final int getVersionH() {
        return this.params.maxVersion;
    }

    public final int getVersionL() {
        return this.params.minVersion;
    }

    /**
     * Package-private, so only classes in this package can extend it directly.
     */
    ICAModule(ModuleParameters params) {
        this.params = params;
    }

    public CapabilityList getCapabilityList() {
        return null;
    }

    public void setCapabilityList(CapabilityList capabilities) {
    }
}
