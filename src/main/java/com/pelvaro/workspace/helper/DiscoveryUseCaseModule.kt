package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.common.ScheduledObservable
import com.pelvaro.workspace.helper.discovery.DiscoveryDocumentUseCase
import com.pelvaro.workspace.helper.discovery.UrlHeaderUseCase
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * The module is responsible for constructing instances of [DiscoveryDocumentUseCase] and [UrlHeaderUseCase].
 *
 */
internal object DiscoveryUseCaseModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        // Both use cases are registered under the same type, ScheduledObservable, so the qualifier
        // name is what tells them apart. Every lookup must pass exactly this string.
        val discoveryDefinition = BeanDefinition<ScheduledObservable<*, *>>(
            named("discoveryUseCaseName"),
            null,
            ScheduledObservable::class)
        discoveryDefinition.definition = { DiscoveryDocumentUseCase() }
        // Factory: each resolution builds a new DiscoveryUseCase, so no state is shared between
        // calls.
        discoveryDefinition.kind = Kind.Factory
        module.declareDefinition(discoveryDefinition, Options(false, false))

        val urlHeaderDefinition = BeanDefinition<ScheduledObservable<*, *>>(
            named("urlHeaderUseCaseName"),
            null,
            ScheduledObservable::class)
        urlHeaderDefinition.definition = { UrlHeaderUseCase() }
        // Also Factory, so each lookup gets its own UrlHeaderUseCase instance.
        urlHeaderDefinition.kind = Kind.Factory
        module.declareDefinition(urlHeaderDefinition, Options(false, false))
    }
}
