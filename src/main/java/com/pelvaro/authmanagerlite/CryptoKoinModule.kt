/*
 * Applied to a Koin module, registers AesGcmCrypto and AndroidKeyStoreWrapper as shared
 * singletons.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.crypto.impl.AesGcmCrypto
import com.pelvaro.authmanagerlite.crypto.impl.AndroidKeyStoreWrapper
import org.koin.core.module.Module

internal object CryptoKoinModule : (Module) -> Unit {
  override fun invoke(module: Module) {
    defineCryptoBeans(module)
  }

  private fun defineCryptoBeans(module: Module): Unit = with(module) {
     // override = true lets each definition replace one already registered for the same type.
     single(override = true) { AesGcmCrypto() }
     single(override = true) { AndroidKeyStoreWrapper() } 
  }
}
