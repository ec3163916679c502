package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.util.SecurePrefs
import org.koin.core.definition.Definition

/**
 * Provides SecurePrefs
 */
internal val SecurePrefsDefinition: Definition<SecurePrefs> = {
    SecurePrefs.getInstance()
}
