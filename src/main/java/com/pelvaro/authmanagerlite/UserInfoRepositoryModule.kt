/*
 * Binds the user info database helper and repository to their interfaces in a Koin module, each
 * under a named qualifier. The helper is one shared instance, while the repository is a factory,
 * so every lookup builds a fresh UserInfoRepositoryImpl.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDbOperationHelper
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoRepository
import com.pelvaro.authmanagerlite.userinfo.di.UserInfoDbOperationHelperImpl
import org.koin.core.module.Module
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.qualifier.named

/** Registers the user info database helper as a singleton and the repository as a factory. */
internal object UserInfoRepositoryModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        // A lookup of the helper must use this exact name.
        val helperQualifier = named("userInfoDBHelperName")
        val helperDefinition =
            BeanDefinition<UserInfoDbOperationHelper>(helperQualifier, null, UserInfoDbOperationHelper::class)
        helperDefinition.definition = {
            UserInfoDbOperationHelperImpl()
        }
        // Created on first lookup and reused for every later lookup.
        helperDefinition.kind = Kind.Single
        module.declareDefinition(helperDefinition, Options(false, false))

        // A lookup of the repository must use this exact name.
        val repositoryQualifier = named("userInfoRepositoryName")
        val repositoryDefinition =
            BeanDefinition<UserInfoRepository>(repositoryQualifier, null, UserInfoRepository::class)
        repositoryDefinition.definition = {
            com.pelvaro.authmanagerlite.userinfo.di.UserInfoRepositoryImpl()
        }
        // Factory: a new repository on each resolution, with no caching.
        repositoryDefinition.kind = Kind.Factory
        // Unlike the data sources, override is off, so this definition is not marked to replace
        // one with the same type and qualifier.
        module.declareDefinition(repositoryDefinition, Options(false, false))
    }
}
