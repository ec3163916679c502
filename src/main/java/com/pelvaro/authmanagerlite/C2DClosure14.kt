package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.PostTokenUtils
import mj.a_2
import org.koin.core.scope.Scope

/**
 * Koin definition returning a new PostTokenUtils each call; both arguments are ignored.
 */
internal object C2DClosure14 : (Scope, a_2) -> PostTokenUtils {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: a_2,
    ): PostTokenUtils = PostTokenUtils()
}
