/*
 * Declares the Koin module that DownloadModule loads, with four singletons. The JvmName fixes the
 * class name DownloadModuleKt for Java callers.
 */
@file:JvmName("DownloadModuleKt")

package com.pelvaro.client.Receiver.ui.downloads

import android.app.DownloadManager
import android.content.Context
import downloadutil.DownloadManagerUtil
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.security.PermissionRationale

internal val downloadModule = module {

    single(named("webviewDownloadManager")) {
        WebViewDownloadManager()
    }

    single(named("downloadManagerUtil")) {
        DownloadManagerUtil()
    }

    single {
        // Unnamed, so looked up by type; it needs an Android context registered in Koin, as
        // DownloadModule provides when it starts Koin.
        androidContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    single(named("androidPermissionHelper")) {
        PermissionRationale()
    }
}
