package com.pelvaro.authmanagerlite.network.contracts

import okhttp3.OkHttpClient

/** The one OkHttp client the auth manager's calls share. */
interface IHttpClientProvider {
    fun getHttpClient(): OkHttpClient
}
