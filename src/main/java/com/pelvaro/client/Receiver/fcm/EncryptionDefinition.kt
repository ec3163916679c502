package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.repository.keystore.Encryption
import com.pelvaro.client.Receiver.repository.keystore.KeyStoreCipher
import org.koin.core.definition.Definition

/**
 * Provides Encryption
 */
internal val EncryptionDefinition: Definition<Encryption> = {
    KeyStoreCipher.getInstance()
}
