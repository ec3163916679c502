package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.mvpn.TunnelInitializer.TunnelCallback
import com.pelvaro.client.Receiver.mvpn.TunnelInitializer
import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * The schedulers that the app's classes inject by name: IO work and Android's main thread.
 */
internal val SchedulerModuleDefinition: Module.() -> Unit = {
    single<Scheduler>(named(defaultIOScheduler)) { Schedulers.io() }
    single<Scheduler>(named(defaultAndroidMainThread)) { AndroidSchedulers.mainThread() }
}

/**
 * Moshi adapter for the string maps that notifications carry.
 */
internal val NotificationParserModuleDefinition: Module.() -> Unit = {
    single<JsonAdapter<Map<String, String>>>(named(mapOfStringAdapter)) {
        get<Moshi>(named(moshiParser)).adapter(mapOfString)
    }
}

/**
 * A tunnel initializer per web view, built with the view's context and callback.
 */
internal val TunnelModulesDefinition: Module.() -> Unit = {
    factory(named(tunnelInitializerName)) { (context: Context, callback: TunnelCallback?) ->
        TunnelInitializer(context, callback)
    }
}
