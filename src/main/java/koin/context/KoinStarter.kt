package koin.context

import module.KoinModuleDefinition
import org.koin.core.KoinApplication

object KoinStarter {
    @JvmStatic
    fun loadModules(modules: List<KoinModuleDefinition>) {
        // Throws IllegalStateException if startKoin has not run yet.
        val koinApplication = KoinHolder.requireApplication()
        koinApplication.h(modules)
    }

    @JvmStatic
    fun startKoin(appDeclaration: (KoinApplication) -> Unit): KoinApplication {
        val koinApplication = KoinApplication.c.a()
        // Registered before the declaration runs, so code inside appDeclaration can already reach
        // it through KoinHolder.
        KoinHolder.startApplication(koinApplication)
        appDeclaration.invoke(koinApplication)
        koinApplication.d()
        return koinApplication
    }
}
