package koin.context

import org.koin.core.module.Module
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext

object KoinStarter {
    @JvmStatic
    fun loadModules(modules: List<Module>) {
        // Throws IllegalStateException if startKoin has not run yet.
        val koinApplication = KoinHolder.requireApplication()
        koinApplication.modules(modules)
    }

    @JvmStatic
    fun startKoin(appDeclaration: (KoinApplication) -> Unit): KoinApplication {
        val koinApplication = KoinApplication.create()
        // Registered before the declaration runs, so code inside appDeclaration can already reach
        // it through KoinHolder.
        KoinHolder.startApplication(koinApplication)
        // The modules that load with loadKoinModules and the KoinComponent lookups go to the global
        // context: the first application started here is that one too.
        if (GlobalContext.getOrNull() == null) {
            GlobalContext.start(koinApplication)
        }
        appDeclaration.invoke(koinApplication)
        koinApplication.createEagerInstances()
        return koinApplication
    }
}
