package com.pelvaro.authmanagerlite.network

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider
import okhttp3.OkHttpClient
import org.koin.core.inject
import retrofit2.Retrofit
import xj.g_2
import yj.k_2

internal class AMLNetworkProvider(baseUrl: String) : AMLKoinComponent {

    private val httpClientProvider: IHttpClientProvider by inject()

    private fun <T> getRetrofit(client: OkHttpClient, hostName: String, clazz: Class<T>): T {
        val retrofitBuilder = Retrofit.Builder()
            .client(client)
            .addConverterFactory(k_2.f())
            .addCallAdapterFactory(g_2.d())
            .baseUrl(hostName)
        return retrofitBuilder.build().create(clazz)
    }

    /**
     * Built once at construction, so the shared client is fetched or created here. Retrofit
     * rejects a baseUrl whose path lacks a trailing '/'.
     */
    internal val tokenFetchApi: AMLNetworkExecutor =
        getRetrofit(httpClientProvider.getHttpClient(), baseUrl, AMLNetworkExecutor::class.java)
}
