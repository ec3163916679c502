package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.impl.Logger
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition that builds a new Logger on every call, ignoring both arguments.
 */
internal object C2DClosure2 : (Scope, a_2) -> Logger {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): Logger = Logger()
}
