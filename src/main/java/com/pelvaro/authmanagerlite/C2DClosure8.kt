package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.di.DestroyTokensUtils
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition returning a new DestroyTokensUtils each time; both inputs are ignored here.
 */
internal object C2DClosure8 : (Scope, a_2) -> DestroyTokensUtils {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): DestroyTokensUtils = DestroyTokensUtils()
}
