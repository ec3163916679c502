package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.di.DSAuthPrimaryTokenDbOperationHelperImpl
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition returning a new DSAuthPrimaryTokenDbOperationHelperImpl; nothing is pulled from
 * the scope, so dependencies are resolved elsewhere.
 */
internal object C2DClosure12 : (Scope, a_2) -> DSAuthPrimaryTokenDbOperationHelperImpl {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): DSAuthPrimaryTokenDbOperationHelperImpl = DSAuthPrimaryTokenDbOperationHelperImpl()
}
