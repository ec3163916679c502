/*
 * Koin definition for SecurityUtils, registered as a factory so each request yields a new object.
 */
package com.pelvaro.client.Receiver.common

import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SecurityUtilsFactory: (Scope, DefinitionParameters) -> SecurityUtils {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SecurityUtils {
        // Takes no dependencies from the scope.
        return SecurityUtils()
    }
}
