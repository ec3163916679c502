/*
 * Koin definition for WebSaasPolicyHelper, registered as a factory in ServicesModuleDefinition, so
 * each lookup returns a separate helper.
 */
package com.pelvaro.client.Receiver.common

import com.pelvaro.client.Receiver.util.WebSaasPolicyHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object WebSaasPolicyHelperFactory : (Scope, DefinitionParameters) -> WebSaasPolicyHelper {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): WebSaasPolicyHelper {
        // The scope and parameters are ignored.
        return WebSaasPolicyHelper()
    }
}
