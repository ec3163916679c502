/*
 * Koin dependency wiring that wraps each define call in its own module and collects the wrappers
 * in modulesList. The three define objects shown register beans straight from BeanDefinition
 * objects. Each bean gets a qualifier or primary type, a factory function reference taking (Scope,
 * DefinitionParameters), and a Kind. Two beans share the IAMLClientDependency type and are told
 * apart by named qualifiers. The Android Keystore objects are singletons, while the trusted apps
 * provider is rebuilt on every request.
 */
package com.pelvaro.authmanagerlite

import android.security.keystore.KeyProperties
import com.pelvaro.authmanagerlite.sso.DebugTrustedAppsProvider
import java.security.KeyStore
import javax.crypto.KeyGenerator
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.scope.Scope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Each wrapper below builds one Koin module with both flags false and fills it from a single
 * define call. Each val is named after the module it wraps.
 */
private val coreKoinModule = module(false, false) {
    CoreKoinModule(this)
}

private val tokenProviderModule = module(false, false) {
    TokenProviderModule(this)
}

private val primaryTokenModule = module(false, false) {
    PrimaryTokenModule(this)
}

private val secondaryTokenModule = module(false, false) {
    SecondaryTokenModule(this)
}

private val authTokenModule = module(false, false) {
    AuthTokenModule(this)
}

private val dateParserModule = module(false, false) {
    DateParserModule(this)
}

private val renewPrimaryTokenModule = module(false, false) {
    RenewPrimaryTokenModule.defineBeans(this)
}

private val customTabKoinModule = module(false, false) {
    CustomTabKoinModule(this)
}

private val ssoKoinModule = module(false, false) {
    SsoKoinModule(this)
}

private val userInfoRepositoryModule = module(false, false) {
    UserInfoRepositoryModule(this)
}

private val userInfoDataSourceModule = module(false, false) {
    UserInfoDataSourceModule(this)
}

private val coreModule = module(false, false) {
    CoreModule.defineCoreBeans(this)
}

private val amlClientDependencyModule = module(false, false) {
    AmlClientDependencyModule.defineModule(this)
}

private val androidKeyStoreModule = module(false, false) {
    AndroidKeyStoreModule.defineModule(this)
}

private val cryptoKoinModule = module(false, false) {
    CryptoKoinModule(this)
}

private val trustedAppsProviderModule = module(false, false) {
    TrustedAppsProviderModule.defineModule(this)
}

private val trustedAppCertHashProviderModule = module(false, false) {
    TrustedAppCertHashProviderModule(this)
}

private val oidcModule = module(false, false) {
    OidcModule.defineModule(this)
}

private val oAuthModule = module(false, false) {
    OAuthModule(this)
}

/**
 * Both beans declare IAMLClientDependency as primary type, so a lookup must give the qualifier to
 * pick one. override = true lets each replace an earlier definition with the same key instead of
 * failing.
 */
object AmlClientDependencyModule {
    fun defineModule(module: Module) {
        val amlClientDependency = BeanDefinition<IAMLClientDependency?>(
            qualifier = named("amlClientDependency"),
            scopeName = null,
            primaryType = IAMLClientDependency::class
        ).also {
            // A function reference works here because its (Scope, DefinitionParameters) signature
            // matches the definition slot. Kind.Single with isCreatedAtStart false builds one
            // instance on first lookup.
            it.definition = AmlClientDependencyDefinition::createAmlClientDependency
            it.kind = Kind.Single
        }

        module.declareDefinition(
            amlClientDependency,
            Options(
                isCreatedAtStart = false,
                override = true
            )
        )

        // Unlike the bean above, this one is typed non-null and does not depend on a Koin
        // property.
        val amlClientDependencyWrapper = BeanDefinition<IAMLClientDependency>(
            qualifier = named("amlClientDependencyWrapper"),
            scopeName = null,
            primaryType = IAMLClientDependency::class
        ).also {
            it.definition = AmlClientDependencyWrapperDefinition::createAmlClientDependencyWrapper
            it.kind = Kind.Single
        }

        module.declareDefinition(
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
        parameterHolder: DefinitionParameters
    ): IAMLClientDependency? {
        // Reads the property from the Koin instance held by AMLKoinProvider rather than the scope
        // passed in. The !! throws if that instance is still null, so this bean must not be
        // resolved before it is assigned.
        return AMLKoinProvider.koin!!.getProperty<IAMLClientDependency>("amlClientDependencyProperty")
    }
}

object AmlClientDependencyWrapperDefinition {
    fun createAmlClientDependencyWrapper(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): IAMLClientDependency {
        // As a Single, one delegate is built per Koin container and shared by every lookup.
        return AMLClientDependencyDelegate()
    }
}

object AndroidKeyStoreModule {
    fun defineModule(module: Module) {
        val keyStore = BeanDefinition<KeyStore>(
            primaryType = KeyStore::class
        ).also {
            it.definition = KeyStoreDefinition::createKeyStore
            it.kind = Kind.Single
        }
        // Positional Options are (isCreatedAtStart, override), so this is lazy and cannot override
        // another KeyStore definition.
        module.declareDefinition(keyStore, Options(false, false))

        val keyGenerator = BeanDefinition<KeyGenerator>(
            primaryType = KeyGenerator::class
        ).also {
            it.definition = KeyGeneratorDefinition::createKeyGenerator
            it.kind = Kind.Single
        }

        module.declareDefinition(keyGenerator, Options(false, false))
    }
}

object KeyStoreDefinition {
    fun createKeyStore(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): KeyStore {
        // A KeyStore from getInstance is not loaded, so users of this shared instance must call
        // load before reading entries.
        return KeyStore.getInstance("AndroidKeyStore")
    }
}

object KeyGeneratorDefinition {
    fun createKeyGenerator(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): KeyGenerator {
        // Keys from this generator are created inside the Android Keystore. The singleton must be
        // initialised with a key spec before generateKey, and that setup is shared by all who
        // inject it.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    }
}

object TrustedAppsProviderModule {
    fun defineModule(module: Module) {
        val trustedAppsProvider = BeanDefinition<DebugTrustedAppsProvider>(
            primaryType = DebugTrustedAppsProvider::class
        ).also {
            it.definition = TrustedAppsProviderDefinition::createTrustedAppsProvider
            // Factory, unlike the singletons above, returns a new DebugTrustedAppsProvider on
            // every lookup.
            it.kind = Kind.Factory
        }
        module.declareDefinition(trustedAppsProvider, Options(false, false))
    }
}

object TrustedAppsProviderDefinition {
    fun createTrustedAppsProvider(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): DebugTrustedAppsProvider {
        return DebugTrustedAppsProvider()
    }
}

/**
 * Holds each of the nineteen wrapper vals declared above exactly once. Any new wrapper must be
 * added here or its beans are never registered.
 */
val modulesList = arrayListOf(
    coreKoinModule,
    tokenProviderModule,
    amlClientDependencyModule,
    primaryTokenModule,
    secondaryTokenModule,
    authTokenModule,
    dateParserModule,
    renewPrimaryTokenModule,
    customTabKoinModule,
    ssoKoinModule,
    androidKeyStoreModule,
    cryptoKoinModule,
    trustedAppsProviderModule,
    coreModule,
    trustedAppCertHashProviderModule,
    oidcModule,
    oAuthModule,
    userInfoDataSourceModule,
    userInfoRepositoryModule
)
