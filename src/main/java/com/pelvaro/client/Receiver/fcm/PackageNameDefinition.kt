package com.pelvaro.client.Receiver.fcm

import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

/**
 * Provides package name
 */
internal val PackageNameDefinition: Definition<String> = {
    androidContext().packageName
}
