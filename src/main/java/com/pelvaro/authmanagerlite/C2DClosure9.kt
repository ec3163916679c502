package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.impl.DSAuthDBDataSource
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition building DSAuthDBDataSource; no dependencies are resolved from the scope here.
 */
internal object C2DClosure9 : (Scope, a_2) -> DSAuthDBDataSource {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): DSAuthDBDataSource = DSAuthDBDataSource()
}
