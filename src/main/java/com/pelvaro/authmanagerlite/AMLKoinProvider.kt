package com.pelvaro.authmanagerlite

import org.koin.core.Koin

/** The auth manager's own Koin as seen from outside: null until AMLModule.init has run. */
object AMLKoinProvider {
    val koin: Koin?
        get() = if (AMLKoinComponent.isInitialized()) AMLKoinComponent.koin else null

    fun isInitialized(): Boolean = AMLKoinComponent.isInitialized()
}
