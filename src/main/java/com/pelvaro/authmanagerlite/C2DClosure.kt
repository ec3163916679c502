package com.pelvaro.authmanagerlite

import cf.l_2
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition factory; ignores scope and parameters and returns whatever lf.a_2.b() yields.
 */
internal object C2DClosure : (Scope, a_2) -> l_2 {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): l_2 = lf.a_2.b()
}
