package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.crypto.impl.AesGcmCrypto
import com.pelvaro.authmanagerlite.crypto.impl.AndroidKeyStoreWrapper
import modules.KoinModuleDefinition

/**
 * Applying this object to a module definition registers the crypto beans.
 */
internal object CryptoKoinModule : (KoinModuleDefinition) -> Unit {
  override fun invoke(module: KoinModuleDefinition) {
    defineCryptoBeans(module)
  }

  private fun defineCryptoBeans(module: KoinModuleDefinition): Unit = with(module) {
     // Both beans use override, so they replace any earlier definitions of the same types.
     single(override = true) { AesGcmCrypto() }
     single(override = true) { AndroidKeyStoreWrapper() } 
  }
}
