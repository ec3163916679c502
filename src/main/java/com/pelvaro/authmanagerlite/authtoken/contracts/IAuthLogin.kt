package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.model.AuthType

/** Opens a sign-in page (custom tab, else a web view); its result comes back on the RxBus. */
interface IAuthLogin {
    fun openCustomChromeTabsWithWebViewFallbackForAuth(authUrl: String, authType: AuthType, storeUrl: String)
}
