package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition creating DSAuthUtils from nothing; scope and parameters go unused.
 */
internal object C2DClosure7 : (Scope, a_2) -> DSAuthUtils {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): DSAuthUtils = DSAuthUtils()
}
