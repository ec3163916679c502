package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import mj.a_2
import org.koin.core.scope.Scope

/**
 * The only definition here that reads the scope; "retrofitBaseUrl" must be registered there first,
 * or resolution fails.
 */
internal object C2DClosure13 : (Scope, a_2) -> AMLNetworkProvider {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): AMLNetworkProvider = AMLNetworkProvider(rootScope.g<String>("retrofitBaseUrl"))
}
