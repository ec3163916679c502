/*
 * Maps each AndroidEnterpriseProfileMode constant's ordinal to a fixed case number from 1 to 5, so
 * a switch over the enum can index this array by ordinal. The array has one slot per constant, and
 * any constant not assigned below keeps the default 0.
 */
package com.pelvaro.mdm.api.impl;

import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode;

public final class ProfileModeSwitchMap {
    public static final int[] $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode = new int[AndroidEnterpriseProfileMode.values().length];

    static {
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.PERSONAL.ordinal()] = 1;
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.WORK.ordinal()] = 2;
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.DEVICE_OWNER.ordinal()] = 3;
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.DEDICATED_DEVICE.ordinal()] = 4;
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN.ordinal()] = 5;
    }
}
