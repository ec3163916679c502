package com.pelvaro.client.Receiver.fcm

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.koin.core.definition.Definition

/**
 * Provides Moshi
 */
internal val MoshiDefinition: Definition<Moshi> = {
    Moshi.Builder()
        .add(BooleanAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()
}
