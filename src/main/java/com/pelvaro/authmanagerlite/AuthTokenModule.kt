/*
 * Registers the auth token bindings by invoking this object with a Koin module, which makes the
 * object usable wherever a module-configuring function is expected.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.IAuthLogin
import com.pelvaro.authmanagerlite.authtoken.contracts.IWebLogout
import com.pelvaro.authmanagerlite.authtoken.di.WebLogoutImpl
import com.pelvaro.authmanagerlite.customtab.CitrixAuthWebViewSchemeProvider
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenRepository
import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper
import org.koin.core.module.Module

object AuthTokenModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        // Single definitions hold one shared instance per Koin context, created on first
        // resolution.
        module.single<IAuthLogin>(definition = AuthLoginDefinition)
        module.single<IWebLogout> { WebLogoutImpl() }
        module.single<CitrixAuthWebViewSchemeProvider> { CitrixAuthWebViewSchemeProvider() }
        module.single<SaveTokenToTrustedAppsHelper> { SaveTokenToTrustedAppsHelper() }
        // Factory definitions build a fresh instance on every resolution, so no state is shared
        // between callers.
        module.factory<OAuthTokenRepository> { OAuthTokenRepository() }
        module.factory<IAppStateHelper> { AppStateHelperImpl() }
    }
}
