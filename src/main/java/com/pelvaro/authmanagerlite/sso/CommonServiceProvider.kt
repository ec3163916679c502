/*
 * Acts as a no-argument function that fetches BuildUtils from a Koin scope when invoked.
 */
package com.pelvaro.authmanagerlite.sso

import com.pelvaro.authmanagerlite.common.BuildUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class CommonServiceProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<BuildUtils> {
    override fun invoke(): BuildUtils {
        // The parameters lambda may be null, in which case no definition parameters are supplied.
        return scope.get<BuildUtils>(clazz = BuildUtils::class, qualifier, parameters)
    }
}
