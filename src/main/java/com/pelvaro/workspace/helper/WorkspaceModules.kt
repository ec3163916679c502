/*
 * Declares the Koin dependency graph for the workspace helper and gathers it into one list for the
 * host to load. Data sources, the repository, the view model and shared services are bound by
 * interface, mostly as singletons. Qualifier strings link each binding to the consumers that
 * request it by that name.
 */
@file:JvmName("WorkspaceModules")

package com.pelvaro.workspace.helper

import android.app.Application
import io.reactivex.Scheduler
import com.pelvaro.workspace.helper.common.AndroidLogger
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.common.OkHttpClientProvider
import com.pelvaro.workspace.helper.discovery.DiscoveryRepository
import com.pelvaro.workspace.helper.discovery.NetworkDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

private val discoveryModule =  module {
    single<IDiscoveryDataSource>(qualifier = named("discoveryNetworkDataSourceName")) {
        NetworkDiscoveryDataSource()
    }
}

private val whClientDependencyModule = module {
    single<IWHClientDependency>(qualifier = named("whClientDependencyWrapperName")) {
        WHClientDependencyProvider()
    }
    // Supplied by the host as a Koin property; may be absent
    single<IWHGetClientDependency?> (qualifier = named("whGetClientDependencyName"), override = true) {
        // Reads the property through the global Koin instance. That instance must already be set
        // when this binding is first resolved, or the non-null assertion throws.
        WHKoin.koin!!.getProperty<IWHGetClientDependency>("whGetClientDependencyProperty")
    }
}

private val discoveryRepositoryModule = module {
    // A factory, so every injection creates a new repository instead of sharing one.
    factory<IDiscoveryRepository>( qualifier = named("discoveryRepositoryName")) {
        DiscoveryRepository()
    }
}

private val discoveryViewModelModule = module{
    viewModel {
        DiscoveryViewModel(
            discoveryRepository = get(),
            scheduler = get(named("defaultIOScheduler")),
            mainThread = get(named("defaultAndroidMainThread")),
        )
    }
}

private val whProviderModule = module {
    single<WorkspaceHelperProvider> {
        WorkspaceHelperProvider(
            applicationProvider = androidContext() as Application
        )
    }
    // A single is evaluated once and cached, so this holds whatever the provider exposed at first
    // resolution.
    single<WorkspaceHelper?> {
        get<WorkspaceHelperProvider>().workspaceHelper
    }
}

private val commonModule = module {
    single<ILogger> {
        AndroidLogger()
    }

    single <IHttpClientProvider> {
        OkHttpClientProvider()
    }
}

private val schedulerModule = module{
    single<Scheduler>(qualifier = named("defaultIOScheduler")) {
        Schedulers.io()
    }
    single<Scheduler>(qualifier = named("defaultAndroidMainThread")) {
        AndroidSchedulers.mainThread()
    }
}

/**
 * The view model resolves its repository and schedulers from several of these entries, so they
 * must be loaded together.
 */
val modules = arrayListOf(
    commonModule,
    discoveryModule,
    discoveryRepositoryModule,
    discoveryViewModelModule,
    whProviderModule,
    whClientDependencyModule,
    schedulerModule,
    module(moduleDeclaration = DiscoveryUseCaseModule),
    module(moduleDeclaration = WHProviderModule)
)
