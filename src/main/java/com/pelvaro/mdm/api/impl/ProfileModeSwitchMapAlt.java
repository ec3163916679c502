/*
 * Holds the same ordinal-to-case-number mapping as ProfileModeSwitchMap, from PERSONAL = 1 through
 * LEGACY_DEVICE_ADMIN = 5, in its own array for a separate switch to index. Slots for constants
 * not assigned below stay 0.
 */
package com.pelvaro.mdm.api.impl;

import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode;

public final class ProfileModeSwitchMapAlt {
    public static final int[] $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode = new int[AndroidEnterpriseProfileMode.values().length];

    static {
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.PERSONAL.ordinal()] = 1;
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.WORK.ordinal()] = 2;
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.DEVICE_OWNER.ordinal()] = 3;
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.DEDICATED_DEVICE.ordinal()] = 4;
        $SwitchMap$com$citrix$mdm$api$enums$AndroidEnterpriseProfileMode[AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN.ordinal()] = 5;
    }
}
