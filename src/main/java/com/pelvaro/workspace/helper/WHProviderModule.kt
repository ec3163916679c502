/*
 * Registers WHProvider as the IWHProvider definition of a Koin module, with Single kind so one
 * container hands out the same instance to every lookup.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.IWHProvider
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.module.Module

internal object WHProviderModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        // No qualifier is given, so callers resolve it by the IWHProvider type alone.
        val definition = BeanDefinition<IWHProvider>(null, null, IWHProvider::class)
        definition.definition = { WHProvider() }
        definition.kind = Kind.Single
        module.declareDefinition(definition, Options(false, false))
    }
}
