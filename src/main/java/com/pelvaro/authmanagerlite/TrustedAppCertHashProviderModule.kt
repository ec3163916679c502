/*
 * Contributes a Koin singleton definition for TrustedAppCertHashProvider to whatever module this
 * object is invoked with.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.TrustedAppCertHashProvider
import org.koin.core.module.Module
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options

/** Registers [TrustedAppCertHashProvider] as a singleton. */
internal object TrustedAppCertHashProviderModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        val beanDefinition = BeanDefinition<TrustedAppCertHashProvider>(null, null, TrustedAppCertHashProvider::class)
        // The lambda runs on first lookup, not when this module is applied.
        beanDefinition.definition = { TrustedAppCertHashProvider() }
        beanDefinition.kind = Kind.Single
        // Flags: not created at start, and not overriding an existing definition.
        module.declareDefinition(beanDefinition, Options(false, false))
    }
}
