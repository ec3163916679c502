/*
 * Registers six services in a Koin Module: invoking the object runs defineCoreBeans, which builds
 * one BeanDefinition per type, attaches a factory lambda and the Single kind, then declares it.
 * Each definition is keyed only by its class, with no qualifier, so each type has exactly one
 * definition here. All six are declared with override enabled, and only DBUtils is created when
 * Koin starts.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.impl.Logger
import com.pelvaro.authmanagerlite.crypto.CryptoProvider
import com.pelvaro.authmanagerlite.sso.AppCertHashGenerator
import com.pelvaro.authmanagerlite.sso.DBUtils
import com.pelvaro.authmanagerlite.sso.TrustedAppsProvider
import org.koin.core.module.Module
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options

internal object CoreModule : (Module) -> Unit {
    internal fun defineCoreBeans(module: Module) {
        // Single makes Koin keep one instance per definition and return that same object on every
        // lookup.
        val kind = Kind.Single
        // Options(createdAtStart, override)
        val dbUtilsDefinition = BeanDefinition<DBUtils>(null, null, DBUtils::class)
        // `definition` holds the factory lambda and `kind` the kind; both are set before the definition is
        // declared.
        dbUtilsDefinition.definition = { DBUtils() }
        dbUtilsDefinition.kind = kind
        // Only DBUtils has createdAtStart true, so it is built eagerly at startup instead of on
        // first lookup; override true lets it replace an existing DBUtils definition instead of
        // failing.
        module.declareDefinition(dbUtilsDefinition, Options(true, true))
        val cryptoProviderDefinition = BeanDefinition<CryptoProvider>(null, null, CryptoProvider::class)
        cryptoProviderDefinition.definition = { CryptoProvider() }
        cryptoProviderDefinition.kind = kind
        module.declareDefinition(cryptoProviderDefinition, Options(false, true))
        val trustedAppsDefinition = BeanDefinition<TrustedAppsProvider>(null, null, TrustedAppsProvider::class)
        trustedAppsDefinition.definition = { TrustedAppsProvider() }
        trustedAppsDefinition.kind = kind
        module.declareDefinition(trustedAppsDefinition, Options(false, true))
        val buildUtilsDefinition = BeanDefinition<BuildUtils>(null, null, BuildUtils::class)
        buildUtilsDefinition.definition = { BuildUtils() }
        buildUtilsDefinition.kind = kind
        module.declareDefinition(buildUtilsDefinition, Options(false, true))
        // The key is the ILogger interface, not Logger, so code that needs the logger must ask for
        // ILogger.
        val loggerDefinition = BeanDefinition<ILogger>(null, null, ILogger::class)
        loggerDefinition.definition = { Logger() }
        loggerDefinition.kind = kind
        module.declareDefinition(loggerDefinition, Options(false, true))
        val certHashDefinition = BeanDefinition<AppCertHashGenerator>(null, null, AppCertHashGenerator::class)
        certHashDefinition.definition = { AppCertHashGenerator() }
        certHashDefinition.kind = kind
        module.declareDefinition(certHashDefinition, Options(false, true))
    }

    /**
     * Lets the object be passed directly as a module-building lambda; the call only forwards to
     * defineCoreBeans.
     */
    override fun invoke(module: Module) = defineCoreBeans(module)
}
