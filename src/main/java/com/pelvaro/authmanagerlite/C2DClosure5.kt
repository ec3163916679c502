package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.cookie.AMLOkHttpClientCookieJarImpl
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition building AMLOkHttpClientCookieJarImpl; each call returns a separate instance, so
 * sharing depends on registration.
 */
internal object C2DClosure5 : (Scope, a_2) -> AMLOkHttpClientCookieJarImpl {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): AMLOkHttpClientCookieJarImpl = AMLOkHttpClientCookieJarImpl()
}
