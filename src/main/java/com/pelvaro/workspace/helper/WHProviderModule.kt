package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.IWHProvider
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options

internal object WHProviderModule : (lj.a_2) -> Unit {
    override fun invoke(module: lj.a_2) {
        val definition = BeanDefinition<IWHProvider>(null, null, IWHProvider::class)
        definition.definition = { WHProvider() }
        // Single: every resolution of IWHProvider in this Koin instance returns the same
        // WHProvider.
        definition.kind = Kind.Single
        module.a(definition, Options(false, false))
    }
}
