/*
 * Wraps a lazy Koin lookup of SecurePrefs: the scope, qualifier and parameters are captured at
 * construction and used only when invoke runs.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import com.pelvaro.client.Receiver.util.SecurePrefs

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope
import org.koin.core.qualifier.Qualifier

class SFAuthDomainRefreshSecurePrefsProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?): Function0<Any?>
{
    override fun invoke(): Any? {
        return scope.get(SecurePrefs::class, qualifier, parameters)
    }
}
