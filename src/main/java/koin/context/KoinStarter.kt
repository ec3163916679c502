package koin.context

import org.koin.core.module.Module
import org.koin.core.KoinApplication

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
        appDeclaration.invoke(koinApplication)
        koinApplication.createEagerInstances()
        return koinApplication
    }
}
