/*
 * Registers four Koin modules, either by starting a new Koin application bound to the given
 * Android context or by loading them into the one already running. The second path is skipped once
 * a StoreBrowserPresenter definition exists in the root scope.
 */
package com.pelvaro.client.Receiver.presenters

import android.content.Context
import com.pelvaro.client.Receiver.contracts.StoreBrowserPresenter
import koin.context.KoinHolder
import koin.context.KoinStarter
import org.koin.core.module.Module
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication

object PresenterModules {
  const val defaultAnalyticsHelperName: String = "defaultAnalyticsHelper"
  const val acceptedCertSiteListName: String = "acceptedCertSiteList"

  fun getModules(): List<Module> = listOf(
      presenterModules,
      iwsDialogModule,
      iwsListModule,
      analyticsModule
  )

  @JvmStatic
  fun loadModules(context: Context, startNewKoin: Boolean) {
    // With startNewKoin false and the contract already registered, the call does nothing.
    if (startNewKoin) {
      KoinStarter.startKoin { koinApplication: KoinApplication ->
        koinApplication.androidContext(context)
        koinApplication.modules(getModules())
      }
    } else if (!hasContractBean()) {
      KoinStarter.loadModules(getModules())
    }
  }

  // True when the running Koin instance already has a definition for the contract.
  fun hasContractBean(): Boolean {
    // A null anywhere in the chain, such as no running application, gives false.
    return KoinHolder.getApplication()?.koin?.rootScope?.beanRegistry
        ?.findDefinition(null, StoreBrowserPresenter::class) != null
  }
}
