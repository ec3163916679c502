/*
 * Contract for getting an OkHttpClient for a given srid string.
 */
package app.auth

import okhttp3.OkHttpClient

interface OkHttpClientProvider {
    fun getClient(srid : String) : OkHttpClient
}
