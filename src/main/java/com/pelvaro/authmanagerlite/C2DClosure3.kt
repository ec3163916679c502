package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.TokenContentUtils
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition returning a new TokenContentUtils each call; scope and parameters stay unused.
 */
internal object C2DClosure3 : (Scope, a_2) -> TokenContentUtils {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): TokenContentUtils = TokenContentUtils()
}
