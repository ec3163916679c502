package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDestroyTokensUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.common.TokenContentUtils
import com.pelvaro.authmanagerlite.common.contracts.IJobScheduler
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider
import com.pelvaro.authmanagerlite.network.cookie.CookieJarProviderWrapper
import com.pelvaro.authmanagerlite.sso.PostTokenUtils
import io.reactivex.Scheduler
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * Applying this object to a module definition registers all core beans; it holds no state of its
 * own. Each bean is built by its definition object (IoSchedulerDefinition, LoggerDefinition...).
 */
internal object CoreKoinModule : (Module) -> Unit {
  override fun invoke(module: Module) {
    defineCoreBeans(module)
  }

  private fun defineCoreBeans(module: Module): Unit = with(module) {

    // Registered under the "schedulerIO" qualifier, so a lookup of the Scheduler needs that
    // qualifier to resolve this bean.
    single<Scheduler>(named("schedulerIO"), definition = IoSchedulerDefinition)

    //Auth Utils
    single<DSAuthUtils>(definition = DSAuthUtilsDefinition)

    //DestoryTokens Utils
    single<IDestroyTokensUtils>(definition = DestroyTokensUtilsDefinition)

    // The default token store; kept apart from the primary store by the qualifier.
    single<IDSAuthSecondaryTokenDataSource>(named("secondaryDbDataSourceName"), definition = SecondaryTokenDbDataSourceDefinition)

    //DataSourceforPrimaryStore
    single<IDSAuthSecondaryTokenDataSource>(named("primaryDbDataSourceName"), definition = PrimaryDbDataSourceDefinition)

    //IDSAuthTokenDataSourceHelper
    single<IDSAuthDbOperationHelper>(named("secondaryDbHelper"), definition = SecTokenDbOperationHelperDefinition)
    single<IDSAuthDbOperationHelper>(named("primaryDBHelper"), definition = PrimaryTokenDbOperationHelperDefinition)

    //NetworkHelper
    single<AMLNetworkProvider>(definition = AMLNetworkProviderDefinition)

    // PosttokenUtils
    factory<PostTokenUtils>(definition = PostTokenUtilsDefinition)

    // The override flag lets this singleton replace any ILogger already defined, so every consumer
    // gets the shared Logger.
    single<ILogger>(override = true, definition = LoggerDefinition)

    //TokenContentUtils
    single<TokenContentUtils>(definition = TokenContentUtilsDefinition)

    //HttpClientProvider
    single<IHttpClientProvider>(definition = AMLOkHttpClientProviderDefinition)
    //SingleTonCookieStore
    single<IHttpAMLCookieJarProvider>(definition = AMLOkHttpClientCookieJarDefinition)
    single<ICookieJarProviderWrapper> { CookieJarProviderWrapper() }

    // Provide IJobScheduler implementation
    single<IJobScheduler>(definition = CtxJobSchedulerDefinition)

  }
}
