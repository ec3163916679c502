package com.pelvaro.mdm.api.models

import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode

/** The profile mode the app runs in, and the package of the admin that manages it ("" if none). */
data class AndroidEnterpriseProfile(val mode: AndroidEnterpriseProfileMode, val adminPackageName: String)
