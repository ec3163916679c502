package com.pelvaro.authmanagerlite

import services.AuthTokenService
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDestroyTokensUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.common.TokenContentUtils
import com.pelvaro.authmanagerlite.common.contracts.IJobScheduler
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.impl.Logger
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider2
import com.pelvaro.authmanagerlite.sso.PostTokenUtils
import org.koin.core.module.Module
import org.koin.core.qualifier.qualifier

/**
 * Applying this object to a module definition registers all core beans; it holds no state of its
 * own.
 */
internal object CoreKoinModule : (Module) -> Unit {
  override fun invoke(module: Module) {
    defineCoreBeans(module)
  }

  private fun defineCoreBeans(module: Module): Unit = with(module) {

    // Registered under the "schedulerIO" qualifier, so a lookup of AuthTokenService needs that
    // qualifier to resolve this bean.
    single(qualifier("schedulerIO")) { AuthTokenService(it.get() as AuthSchedulerProvider) }

    //Auth Utils
    single { DSAuthUtils(it.get() as AuthTokenService, it.get() as IClientInformation) }

    //DestoryTokens Utils
    single<IDestroyTokensUtils> { DestroyTokensUtils(
      it.get() as IClientInformation,
      it.get() as TenantSpecificInfo,
      it.get() as IJobScheduler,
      it.get() as IDSAuthDbOperationHelper,
      it.get() as ILogger,
      it.get() as AMLNetworkProvider,
      it.get() as IDSAuthSecondaryTokenDataSource,
      it.get() as TokenContentUtils
    ) }

    // Without table or database names, this source uses its default store, which is kept apart
    // from the primary store by the qualifier.
    single<IDSAuthSecondaryTokenDataSource>(qualifier = qualifier("secondaryDbDataSourceName")) { AuthTokenDbDataSource(it.get(), it.get(), it.get()) }

    //DataSourceforPrimaryStore
    single<IDSAuthSecondaryTokenDataSource>(qualifier = qualifier("primaryDbDataSourceName")) { AuthTokenDbDataSource(it.get(), it.get(), it.get(), primaryDbDatabaseName, primaryDbTableName) }

    //IDSAuthTokenDataSourceHelper
    single<IDSAuthDbOperationHelper>(qualifier = qualifier("secondaryDbHelper")) { AuthTokenDbHelperOperations(it.get(), it.get(), it.get(), it.get(), it.get()) }
    // The argument order differs from the primary data source, which passes the database name
    // before the table name; the positions must match this constructor.
    single<IDSAuthDbOperationHelper>(qualifier = qualifier("primaryDBHelper")) { AuthTokenDbHelperOperations(it.get(), it.get(), it.get(), primaryDbTableName, primaryDbDatabaseName, it.get(),it.get(),it.get(),it.get()) }

    //NetworkHelper
    single { AMLNetworkProvider(it.get() as NetworkClientInfo) }

    // PosttokenUtils
    factory { PostTokenUtils(it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get()) }

    // The override flag lets this singleton replace any ILogger already defined, so every consumer
    // gets the shared Logger.instance.
    single<ILogger>(override = true) { Logger.instance }

    //TokenContentUtils
    single { TokenContentUtils(it.get() as ILogger) }

    //HttpClientProvider
    single<IHttpClientProvider2> { OkHttpClientProvider(it.get(), it.get()) }
    //SingleTonCookieStore
    single<IHttpAMLCookieJarProvider> { OkHttpCookieJar.getInstance(it.get()) }

    // Provide IJobScheduler implementation
    single<IJobScheduler> { JobScheduler(it.get()) }
  }
}
