package com.pelvaro.client.Receiver.fcm

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.koin.core.definition.Definition

/**
 * Provides Moshi
 */
internal val FCMModuleCommonModulesClosure1x4: Definition<Moshi> = {
    Moshi.Builder()
        .add(BooleanAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()
}
