package com.pelvaro.workspace.helper.common

import com.pelvaro.workspace.helper.KoinAware
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import com.pelvaro.workspace.helper.model.IWHClientDependency
import okhttp3.OkHttpClient
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * The discovery requests' HTTP client, built from what the host app gives (each may be absent):
 * its client builder, its cookie jar and its user agent.
 */
class OkHttpClientProvider : KoinAware, IHttpClientProvider {
    private val dependency: IWHClientDependency by inject(named("whClientDependencyWrapperName"))

    override fun getHttpClient(): OkHttpClient {
        val builder = dependency.okHttpClientBuilder ?: OkHttpClient.Builder()
        dependency.cookieJar?.let { builder.cookieJar(it) }
        dependency.userAgent?.let { userAgent ->
            builder.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
            }
        }
        return builder.build()
    }
}
