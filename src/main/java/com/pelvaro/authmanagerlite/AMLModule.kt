package com.pelvaro.authmanagerlite

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication

/** Starts the auth manager's own Koin, apart from the app's, with the app's dependency in it. */
object AMLModule {
    @JvmStatic
    fun init(context: Context, amlClientDependency: IAMLClientDependency) {
        if (AMLKoinComponent.isInitialized()) return
        AMLKoinComponent.koin = koinApplication {
            androidContext(context.applicationContext ?: context)
            properties(mapOf("amlClientDependencyProperty" to amlClientDependency))
            modules(modulesList)
        }.koin
    }
}
