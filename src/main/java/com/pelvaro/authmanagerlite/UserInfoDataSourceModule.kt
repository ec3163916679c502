/*
 * Binds UserInfoDbDataSource and UserInfoIPCDataSource to the same UserInfoDataSource type, told
 * apart only by their named qualifiers. Both are factories, so a lookup must name the qualifier
 * and gets a new instance each time.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDataSource
import com.pelvaro.authmanagerlite.userinfo.di.UserInfoDbDataSource
import com.pelvaro.authmanagerlite.userinfo.impl.UserInfoIPCDataSource
import org.koin.core.module.Module
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.qualifier.named

/** Registers the database and IPC user info data sources as named factories. */
internal object UserInfoDataSourceModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        // A lookup must pass this exact string to get the database implementation.
        val dbQualifier = named("userInfoDbDataSourceName")
        // Factory kind means no caching: each resolution runs the lambda again.
        val kind = Kind.Factory
        val dbDefinition = BeanDefinition<UserInfoDataSource>(dbQualifier, null, UserInfoDataSource::class)
        dbDefinition.definition = {
            UserInfoDbDataSource()
        }
        dbDefinition.kind = kind
        // The second flag marks this definition as overriding an earlier one with the same type
        // and qualifier.
        module.declareDefinition(dbDefinition, Options(false, true))

        // Must differ from the database qualifier, or the two definitions would collide.
        val ipcQualifier = named("userInfoIpcDataSourceName")
        val ipcDefinition = BeanDefinition<UserInfoDataSource>(ipcQualifier, null, UserInfoDataSource::class)
        ipcDefinition.definition = {
            UserInfoIPCDataSource()
        }
        ipcDefinition.kind = kind
        module.declareDefinition(ipcDefinition, Options(false, true))
    }
}
