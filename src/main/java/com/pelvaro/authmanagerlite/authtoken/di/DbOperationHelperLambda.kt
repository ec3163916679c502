/*
 * Holds a Koin scope, an optional qualifier and an optional parameter supplier, and on each invoke
 * looks up an IDSAuthDbOperationHelper from that scope, so resolution waits until the function is
 * called.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class DbOperationHelperLambda(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : () -> IDSAuthDbOperationHelper {
    override fun invoke(): IDSAuthDbOperationHelper {
        return this.scope.get(IDSAuthDbOperationHelper::class, this.qualifier, this.parameters)
    }
}
