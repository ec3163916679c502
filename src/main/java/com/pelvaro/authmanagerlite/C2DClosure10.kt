package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.di.DSAuthPrimaryDBDataSource
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition building DSAuthPrimaryDBDataSource with no constructor arguments; scope and
 * parameters are unused.
 */
internal object C2DClosure10 : (Scope, a_2) -> DSAuthPrimaryDBDataSource {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): DSAuthPrimaryDBDataSource = DSAuthPrimaryDBDataSource()
}
