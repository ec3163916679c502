/*
 * Adds a hand-built Koin definition to a module, so every resolution of TokenProviderController
 * returns one shared instance.
 */
package com.pelvaro.authmanagerlite

import org.koin.core.module.Module
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options

/** Registers [TokenProviderController] as a singleton. */
internal object TokenProviderModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        val beanDefinition = BeanDefinition<TokenProviderController>(null, null, TokenProviderController::class)
        beanDefinition.definition = {
            TokenProviderController()
        }
        // Single makes Koin run the lambda once and cache its result.
        beanDefinition.kind = Kind.Single
        // Neither created eagerly at start nor marked to override.
        module.declareDefinition(beanDefinition, Options(false, false))
    }
}
