package com.pelvaro.client.Receiver.common

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import java.util.Optional

internal object CommonModules {

    /**
     * Qualifier that hasFeatureFlagManager looks up, together with the Optional type.
     */
    @JvmField
    val featureFlagManagerName = "FeatureFlagManager"

    /**
     * call this method to initialise and load common modules of Receiver App.
     *  If KOIN is already initialised it will load existing modules
     */
    @JvmStatic
    fun loadModules(context: Context, isKoinInitialized: Boolean) {
        // A true flag starts a new Koin context bound to the given Context. A false flag adds the
        // modules to the current global context instead.
        if (isKoinInitialized) {
            startKoin {
                androidContext(context)
                modules(koinModules())
            }
        } else {
            // Loading is skipped when the FeatureFlagManager definition already exists, so a
            // repeat call does not register the same modules twice.
            if (!hasFeatureFlagManager()) {
                loadKoinModules(koinModules())
            }
        }
    }

    // True when the root scope already holds the FeatureFlagManager definition
    fun hasFeatureFlagManager() =
        GlobalContext.getOrNull()?.koin?.rootScope?.beanRegistry?.findDefinition(
            named(featureFlagManagerName), Optional::class) != null

    fun koinModules(): List<Module> = listOf(
        featureFlagModule,
        commonModule,
        services
    )
}
