package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.common.SharedPreferencesHelper
import org.koin.core.definition.Definition

/**
 * Provides AppPreferences
 */
internal val AppPreferencesDefinition: Definition<AppPreferences> = {
    SharedPreferencesHelper()
}
