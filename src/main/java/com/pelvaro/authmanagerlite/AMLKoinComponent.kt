package com.pelvaro.authmanagerlite

import org.koin.core.Koin
import org.koin.core.KoinComponent

/**
 * A class of the auth manager: it resolves its dependencies from the auth manager's own Koin
 * (kept apart from the app's), which AMLModule.init starts and keeps here.
 */
interface AMLKoinComponent : KoinComponent {
    override fun getKoin(): Koin = koin

    companion object {
        lateinit var koin: Koin

        fun isInitialized(): Boolean = ::koin.isInitialized
    }
}
