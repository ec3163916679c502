package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.impl.CtxJobScheduler
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition returning a new CtxJobScheduler per call; arguments are never read.
 */
internal object C2DClosure6 : (Scope, a_2) -> CtxJobScheduler {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): CtxJobScheduler = CtxJobScheduler()
}
