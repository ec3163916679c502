package com.pelvaro.authmanagerlite.sso

import com.pelvaro.authmanagerlite.AMLKoinComponent

/**
 * Same local and trusted-app cleanup as LogoutService, but no server revoke, so it works without a
 * network.
 */
internal class OfflineLogoutService : LogoutService() {
    override fun actionServer(storeUrl: String): Boolean {
        // Server related things go here.
        val result = true

        return result
    }

    companion object : AMLKoinComponent {
        /**
         * Enqueues a job to call both logout and trusted apps
         */
        fun enqueue(storeUrl: String): Int {
            // Uses 2 so it does not collide with the online logout's 1.
            return enqueue(storeUrl, 2, OfflineLogoutService::class.java.name)
        }
    }
}
