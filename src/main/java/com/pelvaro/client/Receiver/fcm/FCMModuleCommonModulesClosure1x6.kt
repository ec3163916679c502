package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.util.SecurePrefs
import org.koin.core.definition.Definition

/**
 * Provides SecurePrefs
 */
internal val FCMModuleCommonModulesClosure1x6: Definition<SecurePrefs> = {
    SecurePrefs.getInstance()
}
