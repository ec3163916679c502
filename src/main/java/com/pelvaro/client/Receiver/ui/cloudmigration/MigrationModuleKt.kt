/*
 * Defines the Koin module holding one CloudMigrationHelper singleton under the qualifier
 * "cloudMigrationHelper", which MigrationModule loads and looks up.
 */
@file:JvmName("MigrationModuleKt")

package com.pelvaro.client.Receiver.ui.cloudmigration

import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import org.koin.core.qualifier.named
import org.koin.dsl.module

val cloudModule = module {
    single(named("cloudMigrationHelper")) {
        CloudMigrationHelper()
    }
}
