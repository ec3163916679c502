package com.pelvaro.authmanagerlite

import android.app.Application
import android.content.Context
import com.pelvaro.workspace.helper.WHModule
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication

/** Starts the auth manager's own Koin, apart from the app's, with the app's dependency in it, and the workspace helper. */
object AMLModule {
    @JvmStatic
    fun init(context: Context, amlClientDependency: IAMLClientDependency) {
        if (AMLKoinComponent.isInitialized()) return
        AMLKoinComponent.koin = koinApplication {
            androidContext(context.applicationContext ?: context)
            properties(mapOf("amlClientDependencyProperty" to amlClientDependency))
            modules(modulesList)
        }.koin
        // The workspace helper (store auth type and discovery) runs on the auth manager's HTTP
        // dependencies.
        (context.applicationContext as? Application)?.let { WHModule.initialize(it, false, WHClientDependencyImpl) }
    }
}
