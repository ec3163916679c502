package com.pelvaro.authmanagerlite.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.OPTIONS
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/** The auth manager's HTTP calls: the app's own request, the token service and OIDC endpoints. */
internal interface AMLNetworkExecutor {

    @GET
    fun get(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

    @HEAD
    fun head(@Url url: String, @HeaderMap headers: Map<String, String>): Call<Void>

    @OPTIONS
    fun options(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

    @DELETE
    fun delete(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

    @POST
    fun post(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

    @POST
    fun post(@Url url: String, @HeaderMap headers: Map<String, String>, @Body body: RequestBody): Call<ResponseBody>

    @PUT
    fun put(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

    @PUT
    fun put(@Url url: String, @HeaderMap headers: Map<String, String>, @Body body: RequestBody): Call<ResponseBody>

    @PATCH
    fun patch(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

    @PATCH
    fun patch(@Url url: String, @HeaderMap headers: Map<String, String>, @Body body: RequestBody): Call<ResponseBody>

    @GET
    fun getFromUrl(@Url url: String): Call<String>

    /** Asks the token service for a token for a challenge's realm. */
    @POST
    @Headers(REQUEST_TOKEN_TYPES)
    fun resolveRealm(@Url url: String, @Body body: RequestBody): Call<String>

    /** The same, signed in with the token of the challenge the token service answered with. */
    @POST
    @Headers(REQUEST_TOKEN_TYPES)
    fun resolveRealmWithAuthorization(@Header("Authorization") authorization: String, @Url url: String,
                                      @Body body: RequestBody): Call<String>

    /** The same, signed in with an OIDC access token. */
    @POST
    @Headers(REQUEST_TOKEN_TYPES)
    fun resolveBearerToken(@Header("Authorization") authorization: String, @Url url: String,
                           @Body body: RequestBody): Call<String>

    @POST
    fun destroyToken(@Url url: String, @Body body: RequestBody, @HeaderMap headers: Map<String, String>): Call<String>

    @FormUrlEncoded
    @POST
    fun revokeToken(@Url url: String, @FieldMap params: Map<String, String>): Call<String>

    /** The OIDC token endpoint: an authorization code or a refresh token exchanged for tokens. */
    @FormUrlEncoded
    @POST
    fun fetchOAuthToken(@Url url: String, @FieldMap params: Map<String, String>): Call<String>

    companion object {
        const val REQUEST_TOKEN_TYPES = "Accept: application/vnd.citrix.requesttokenresponse+xml, " +
                "application/vnd.citrix.requesttokenchoices+xml"
    }
}
