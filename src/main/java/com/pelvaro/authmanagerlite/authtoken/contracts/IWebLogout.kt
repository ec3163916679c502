package com.pelvaro.authmanagerlite.authtoken.contracts

/** Ends the store's web session: opens its web log-off url in the browser the sign-in used. */
interface IWebLogout {
    fun logoutSession(logoutUrl: String)
}
