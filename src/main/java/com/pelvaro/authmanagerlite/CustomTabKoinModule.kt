/*
 * Applied to a Koin module, registers CustomTabsHelper as a factory, so each lookup builds a new
 * one, and CustomTabActivityHelper as one shared singleton.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.customtab.CustomTabActivityHelper
import com.pelvaro.authmanagerlite.customtab.CustomTabsHelper
import org.koin.core.module.Module

internal object CustomTabKoinModule : (Module) -> Unit {
  override fun invoke(module: Module) {
    defineCustomTabBeans(module)
  }

  private fun defineCustomTabBeans(module: Module): Unit = with(module) {
    //CustomTabsHelper
    factory {CustomTabsHelper()}
    //CustomTabHelper
    single {CustomTabActivityHelper()}
  }
}
