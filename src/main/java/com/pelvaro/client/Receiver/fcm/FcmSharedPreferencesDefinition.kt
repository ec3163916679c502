package com.pelvaro.client.Receiver.fcm

import android.content.Context
import android.content.SharedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

/**
 * Provides SharedPreferences
 */
internal val FcmSharedPreferencesDefinition: Definition<SharedPreferences> = {
    androidContext().getSharedPreferences("fcmSharedPreference", Context.MODE_PRIVATE)
}
