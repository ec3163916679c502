package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.cookie.AMLOkHttpClientProviderImpl
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition building AMLOkHttpClientProviderImpl with no dependencies; each invocation
 * yields a fresh instance, ignoring arguments.
 */
internal object C2DClosure4 : (Scope, a_2) -> AMLOkHttpClientProviderImpl {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): AMLOkHttpClientProviderImpl = AMLOkHttpClientProviderImpl()
}
