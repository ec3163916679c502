/*
 * Builds the Retrofit service used to fetch tokens, pointed at the given base URL and backed by
 * the shared client from the injected OkHttp provider. Responses are read as plain strings, and
 * calls come back as RxJava 2 types.
 */
package com.pelvaro.authmanagerlite.network

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider
import okhttp3.OkHttpClient
import org.koin.core.inject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

internal class AMLNetworkProvider(baseUrl: String) : AMLKoinComponent {

    /**
     * This must stay declared above tokenFetchApi, because initializers run in order and that
     * initializer reads this delegate during construction.
     */
    private val httpClientProvider: IHttpClientProvider by inject()

    private fun <T> getRetrofit(client: OkHttpClient, hostName: String, clazz: Class<T>): T {
        val retrofitBuilder = Retrofit.Builder()
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(hostName)
        return retrofitBuilder.build().create(clazz)
    }

    internal val tokenFetchApi: AMLNetworkExecutor =
        getRetrofit(httpClientProvider.getHttpClient(), baseUrl, AMLNetworkExecutor::class.java)
}
