package com.pelvaro.client.Receiver.fcm

import android.content.Context
import org.koin.core.definition.Definition

/**
 * Provides NotificationBuilderHelper
 */
internal val NotificationBuilderHelperDefinition: Definition<NotificationBuilderHelper> = {
    NotificationBuilderHelper(get<Context>())
}
