package com.pelvaro.authmanagerlite

import android.security.keystore.KeyProperties
import com.pelvaro.authmanagerlite.sso.DebugTrustedAppsProvider
import java.security.KeyStore
import javax.crypto.KeyGenerator
import koindsl.KoinModuleFactory
import koinmodule.KoinModuleDefinition
import koinparams.KoinParametersHolder
import koinqualifier.QualifierFactory
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.scope.Scope

/**
 * Each wrapper below builds one Koin module with both flags false and fills it from a single
 * define call. The val names do not always match the module they wrap.
 */
private val common = KoinModuleFactory.module(false, false) {
    CoreKoinModule.defineCoreBeans(this)
}

private val cryptoProviderModule = KoinModuleFactory.module(false, false) {
    TokenProviderModule.register(this)
}

private val providerCommonModule = KoinModuleFactory.module(false, false) {
    PrimaryTokenModule.defineBeans(this)
}

private val refreshTokenModule = KoinModuleFactory.module(false, false) {
    SecondaryTokenModule.defineBeans(this)
}

private val oidcDiscoveryEndpointModule = KoinModuleFactory.module(false, false) {
    AuthTokenModule.defineModule(this)
}

private val certHashUtilsModule = KoinModuleFactory.module(false, false) {
    DateParserModule.defineBeans(this)
}

private val renewPrimaryTokenModule = KoinModuleFactory.module(false, false) {
    RenewPrimaryTokenModule.defineBeans(this)
}

private val requestTokenResponseParser = KoinModuleFactory.module(false, false) {
    CustomTabKoinModule.defineCustomTabBeans(this)
}

private val dbDataSource = KoinModuleFactory.module(false, false) {
    SsoKoinModule.defineSsoBeans(this)
}

private val userInfoSource = KoinModuleFactory.module(false, false) {
    UserInfoRepositoryModule.register(this)
}

private val userInfoRepository = KoinModuleFactory.module(false, false) {
    UserInfoDataSourceModule.register(this)
}

private val customChromeTabsActivity = KoinModuleFactory.module(false, false) {
    CoreModule.defineCoreBeans(this)
}

private val amlClientDependencyModule = KoinModuleFactory.module(false, false) {
    AmlClientDependencyModule.defineModule(this)
}

private val androidKeyStoreModule = KoinModuleFactory.module(false, false) {
    AndroidKeyStoreModule.defineModule(this)
}

private val tokenController = KoinModuleFactory.module(false, false) {
    CryptoKoinModule.defineCryptoKoinModule(this)
}

private val trustedAppsProviderModule = KoinModuleFactory.module(false, false) {
    TrustedAppsProviderModule.defineModule(this)
}

private val tokenProviderService = KoinModuleFactory.module(false, false) {
    TrustedAppCertHashProviderModule.defineTrustedAppCertHashProviderModule(this)
}

private val secondaryTokenRepository = KoinModuleFactory.module(false, false) {
    OidcModule.defineModule(this)
}

private val primaryTokenRepository = KoinModuleFactory.module(false, false) {
    OAuthModule.defineOAuthModule(this)
}

object AmlClientDependencyModule {
    fun defineModule(module: KoinModuleDefinition) {
        val amlClientDependency = BeanDefinition<IAMLClientDependency?>(
            qualifier = QualifierFactory.named("amlClientDependency"),
            scopeName = null,
            primaryType = IAMLClientDependency::class
        ).also {
            it.definition = AmlClientDependencyDefinition::createAmlClientDependency
            it.kind = Kind.Single
        }

        // override = true lets this definition replace an earlier one with the same qualifier and
        // type instead of failing at load.
        module.addDefinition(
            amlClientDependency,
            Options(
                isCreatedAtStart = false,
                override = true
            )
        )

        // Same primary type as the bean above. Only the "amlClientDependencyWrapper" qualifier
        // tells the two apart, so lookups by type alone must name a qualifier.
        val amlClientDependencyWrapper = BeanDefinition<IAMLClientDependency>(
            qualifier = QualifierFactory.named("amlClientDependencyWrapper"),
            scopeName = null,
            primaryType = IAMLClientDependency::class
        ).also {
            it.definition = AmlClientDependencyWrapperDefinition::createAmlClientDependencyWrapper
            it.kind = Kind.Single
        }

        module.addDefinition(
            amlClientDependencyWrapper,
            Options(
                isCreatedAtStart = false,
                override = true
            )
        )
    }
}

object AmlClientDependencyDefinition {
    fun createAmlClientDependency(
        scope: Scope,
        parameterHolder: KoinParametersHolder
    ): IAMLClientDependency? {
        // Throws if AMLKoinProvider.koin is null, so this bean must not be resolved before that
        // Koin instance is set. A missing "amlClientDependencyProperty" yields null, which the
        // nullable bean type allows.
        return AMLKoinProvider.koin!!.getProperty<IAMLClientDependency>("amlClientDependencyProperty")
    }
}

object AmlClientDependencyWrapperDefinition {
    fun createAmlClientDependencyWrapper(
        scope: Scope,
        parameterHolder: KoinParametersHolder
    ): IAMLClientDependency {
        // A new delegate each time the bean is built, but Kind.Single builds it once per
        // container.
        return AMLClientDependencyDelegate()
    }
}

object AndroidKeyStoreModule {
    fun defineModule(module: KoinModuleDefinition) {
        val keyStore = BeanDefinition<KeyStore>(
            primaryType = KeyStore::class
        ).also {
            it.definition = KeyStoreDefinition::createKeyStore
            it.kind = Kind.Single
        }
        // Options(false, false): built lazily on first request and not allowed to override an
        // existing KeyStore definition.
        module.addDefinition(keyStore, Options(false, false))

        val keyGenerator = BeanDefinition<KeyGenerator>(
            primaryType = KeyGenerator::class
        ).also {
            it.definition = KeyGeneratorDefinition::createKeyGenerator
            it.kind = Kind.Single
        }

        module.addDefinition(keyGenerator, Options(false, false))
    }
}

object KeyStoreDefinition {
    fun createKeyStore(
        scope: Scope,
        parameterHolder: KoinParametersHolder
    ): KeyStore {
        // The store is returned unloaded. Callers must call load(null) before reading or writing
        // entries.
        return KeyStore.getInstance("AndroidKeyStore")
    }
}

object KeyGeneratorDefinition {
    fun createKeyGenerator(
        scope: Scope,
        parameterHolder: KoinParametersHolder
    ): KeyGenerator {
        // AES keys from this generator are made inside the Android Keystore, so key material stays
        // in the provider. Because the generator is a Single, it is shared; init must be called
        // before each generateKey with the wanted spec.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    }
}

object TrustedAppsProviderModule {
    fun defineModule(module: KoinModuleDefinition) {
        val trustedAppsProvider = BeanDefinition<DebugTrustedAppsProvider>(
            primaryType = DebugTrustedAppsProvider::class
        ).also {
            it.definition = TrustedAppsProviderDefinition::createTrustedAppsProvider
            // Factory, not Single: every injection gets a fresh DebugTrustedAppsProvider.
            it.kind = Kind.Factory
        }
        module.addDefinition(trustedAppsProvider, Options(false, false))
    }
}

object TrustedAppsProviderDefinition {
    fun createTrustedAppsProvider(
        scope: Scope,
        parameterHolder: KoinParametersHolder
    ): DebugTrustedAppsProvider {
        return DebugTrustedAppsProvider()
    }
}

/**
 * All modules handed to Koin at startup. Beans are resolved lazily, so the order here does not
 * decide creation order. A module left out of this list leaves its beans unresolvable at runtime.
 */
val modulesList = arrayListOf(
    common,
    cryptoProviderModule,
    amlClientDependencyModule,
    providerCommonModule,
    refreshTokenModule,
    oidcDiscoveryEndpointModule,
    certHashUtilsModule,
    renewPrimaryTokenModule,
    requestTokenResponseParser,
    dbDataSource,
    androidKeyStoreModule,
    tokenController,
    trustedAppsProviderModule,
    customChromeTabsActivity,
    tokenProviderService,
    secondaryTokenRepository,
    primaryTokenRepository,
    userInfoRepository,
    userInfoSource
)
