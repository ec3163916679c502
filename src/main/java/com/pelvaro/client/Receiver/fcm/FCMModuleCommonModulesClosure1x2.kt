package com.pelvaro.client.Receiver.fcm

import android.content.Context
import org.koin.core.definition.Definition

/**
 * Provides NotificationBuilderHelper
 */
internal val FCMModuleCommonModulesClosure1x2: Definition<NotificationBuilderHelper> = {
    NotificationBuilderHelper(get<Context>())
}
