/*
 * Defines the Koin modules that supply presenters, the IWS dialog, the accepted-certificate list
 * and the analytics tracker. Factory definitions build a new instance on every lookup, while
 * single definitions share one instance registered under a named qualifier.
 */
@file:JvmName("PresenterModulesKt")

package com.pelvaro.client.Receiver.presenters

import analytics.AnalyticsTracker
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.contracts.StoreBrowserView
import com.pelvaro.client.Receiver.contracts.StoreBrowserPresenter
import com.pelvaro.client.Receiver.contracts.WebAppHost
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import com.pelvaro.client.Receiver.injection.ReceiverModule
import iws.AcceptedCertificateList
import iws.DefaultAcceptedCertificateList
import iws.DefaultIwsDialog
import iws.IwsDialog
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Callers must pass the view and the nullable store ID as parameters in this order, since the
 * lambdas destructure them by position.
 */
var presenterModules: Module = module {
    /**
     * Presenter for [StoreBrowserView]
     */
    factory<StoreBrowserPresenter> { (view: StoreBrowserView, storeID: String?) ->
        ReceiverModule.getStoreWebPresenter(
            view,
            storeID
        )
    }

    /**
     * Presenter for [WebAppHost]
     */
    factory<WebViewCallbacks> { (view: WebAppHost) -> IwsPresenter(view) }

    /**
     * Presenter for shared preferences.
     */
    factory<PreferencesStore> {
        ReceiverModule.getSharedPreferencesPresenter()
    }
}
    /**
     * Only code in this file can replace the module.
     */
    private set

val iwsDialogModule: Module = module {
    /**
     * dialog for iws.
     */
    factory<IwsDialog> { DefaultIwsDialog() }
}

/**
 * Lookups must use the same qualifier name to get this shared list.
 */
val iwsListModule: Module = module {
    /**
     * list for accepted self signed certificate list.
     */
    single<AcceptedCertificateList>(named(PresenterModules.acceptedCertSiteListName)) { DefaultAcceptedCertificateList() }
}

/**
 * Koin calls getInstance once, on first resolution, and then reuses that tracker.
 */
val analyticsModule: Module = module {
    /**
     * Shared analytics tracker instance.
     */
    single(named(PresenterModules.defaultAnalyticsHelperName)) { AnalyticsTracker.getInstance() }
}
