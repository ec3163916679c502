/*
 * Applied to a Koin module, registers one shared Gson instance and one shared SSOUtils, each
 * reused by every consumer that injects it.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.SSOUtils
import com.google.gson.Gson
import org.koin.core.module.Module

internal object SsoKoinModule : (Module) -> Unit {
  override fun invoke(module: Module) {
    defineSsoBeans(module)
  }

  private fun defineSsoBeans(module: Module): Unit = with(module) {
    // Instance from the Gson library
    single { Gson() }
    // SSOUtils
    single { SSOUtils() }
  }
}
