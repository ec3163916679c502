package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.impl.DSAuthSecTokenDbOperationHelperImpl
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition returning a new DSAuthSecTokenDbOperationHelperImpl; nothing is pulled from the
 * scope, so dependencies are resolved elsewhere.
 */
internal object C2DClosure11 : (Scope, a_2) -> DSAuthSecTokenDbOperationHelperImpl {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): DSAuthSecTokenDbOperationHelperImpl = DSAuthSecTokenDbOperationHelperImpl()
}
