package com.pelvaro.client.Receiver.fcm.sdk.api

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.fcm.model.Device
import com.pelvaro.client.Receiver.fcm.model.ListOfDevices
import com.pelvaro.client.Receiver.fcm.model.RegistrationResponse
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ApiClient
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestConfig
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ResponseType
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ServerError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ServerException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.Success
import java.util.UUID

/**
 * Each method builds its own headers and query map on every call, so no request state is shared
 * between calls except baseUrl and locale held by ApiClient.
 */
class UserApi(basePath: kotlin.String = "http://localhost", storeId: String) : ApiClient(basePath, storeId) {

    /**
     * Get el list of devices for this user
     *
     * @param citrixCustomerId org id associated with the user
     * @param citrixInstanceId Citrix instance id
     * @param citrixUserId User id
     * @param type filters the listed devices by type
     * @return ListOfDevices
     * @throws NotImplementedError If the API returns an informational or redirection response
     * @throws ClientException If the API returns a client error response
     * @throws ServerException If the API returns a server error response
     */

    @Throws(Exception::class)
    fun devicesGet(
        citrixCustomerId: String,
        citrixInstanceId: String,
        citrixUserId: String? = null,
        type: String?
    ): ListOfDevices {
        val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf()
            // With a null type no "type" parameter is added, so the device list is not filtered.
            type?.apply { localVariableQuery["type"] = listOf("$type") }
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
            localVariableHeaders["Citrix-CustomerId"] = citrixCustomerId.toString()
            localVariableHeaders["Citrix-InstanceId"] = citrixInstanceId.toString()
            // The user header is sent only when an id is given. Leaving it out lets the default
            // null cover calls made without a user context.
            citrixUserId?.apply { localVariableHeaders["Citrix-UserId"] = citrixUserId.toString() }
            // Locale comes from the ApiClient base class and is sent on every request in this
            // class.
            localVariableHeaders["Citrix-Locale"] = locale
            localVariableHeaders["Accept"] = "application/json"

        val localVariableConfig = RequestConfig(
            method = RequestMethod.GET,
            path = "/devices",
            headers = localVariableHeaders,
            query = localVariableQuery
        )

        val localVarResponse = request<ListOfDevices>(
            localVariableConfig
        )

        return when (localVarResponse.responseType) {
            // The cast is to a non-null type, so a successful response whose data is null throws
            // here rather than returning an empty list.
            ResponseType.Success -> (localVarResponse as Success<*>).data as ListOfDevices
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            ResponseType.ClientError -> {
                val localVarError = localVarResponse as ClientError<*>
                // A client error body that is not a String, including a null one, is replaced by
                // the fixed "Client error" message.
                throw ClientException((localVarResponse as ClientError<*>).statusCode, localVarResponse.headers, localVarError.body as? String ?: "Client error")
            }
            ResponseType.ServerError -> {
                val localVarError = localVarResponse as ServerError<*>
                // For server errors the message, not the body, becomes the exception text, and a
                // null message becomes "Server error".
                throw ServerException(localVarResponse.statusCode, localVarResponse.headers, localVarError.message ?: "Server error")
            }
        }
    }

    /**
     * De-register a Citrix application from a device for a user
     *
     * @param citrixCustomerId org id associated with the user
     * @param citrixInstanceId Instance id
     * @param citrixUserId User id associated with the user who is doing this operation
     * @param applicationIdentifier application identifier to remove
     * @param id id of the device as part of the application to be removed
     * @return Unit
     * @throws NotImplementedError If the API returns an informational or redirection response
     * @throws ClientException If the API returns a client error response
     * @throws ServerException If the API returns a server error response
     */

    @Throws(Exception::class)
    fun devicesIdRegistrationsApplicationIdentifierDelete(
        citrixCustomerId: String,
        citrixInstanceId: String,
        citrixUserId: String? = null,
        applicationIdentifier: String,
        id: String
    ) {
        val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf()
        // One id per call goes into both the Citrix-TransactionId header and the debug log, so a
        // logged request can be matched to the server's record of it.
        val transactionId = UUID.randomUUID().toString()
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
        localVariableHeaders["Citrix-CustomerId"] = citrixCustomerId.toString()
        localVariableHeaders["Citrix-InstanceId"] = citrixInstanceId.toString()
        citrixUserId?.apply { localVariableHeaders["Citrix-UserId"] = citrixUserId.toString() }
        localVariableHeaders["Citrix-Locale"] = locale
        localVariableHeaders["Citrix-TransactionId"] = transactionId
        localVariableHeaders["Accept"] = "application/json"

        val localVariableConfig = RequestConfig(
            method = RequestMethod.DELETE,
            path = "/devices/{id}/registrations/{applicationIdentifier}".replace("{" + "applicationIdentifier" + "}", "$applicationIdentifier").replace("{" + "id" + "}", "$id"),
            headers = localVariableHeaders,
            query = localVariableQuery
        )

        AppLogger.debug(TAG, "Sending device de-registration request, transaction id:$transactionId")

        // The base URL carries the same placeholders as the path. They are filled in for this
        // request only, and the original base URL is put back afterwards.
        val localVarResponse = synchronized(this) {
            val originalBaseUrl = baseUrl
            baseUrl = baseUrl.replace("{" + "applicationIdentifier" + "}", "$applicationIdentifier").replace("{" + "id" + "}", "$id")
            try {
                request<Unit>(
                    localVariableConfig
                )
            } finally {
                baseUrl = originalBaseUrl
            }
        }

        return when (localVarResponse.responseType) {
            // DELETE has no response body to read, so any success maps to Unit.
            ResponseType.Success -> Unit
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            ResponseType.ClientError -> {
                val localVarError = localVarResponse as ClientError<*>
                throw ClientException((localVarResponse as ClientError<*>).statusCode, localVarResponse.headers, localVarError.body as? String ?: "Client error")
            }
            ResponseType.ServerError -> {
                val localVarError = localVarResponse as ServerError<*>
                throw ServerException(localVarResponse.statusCode, localVarResponse.headers, localVarError.message ?: "Server error")
            }
        }
    }

    /**
     * Register an Citrix application for a device for a user
     *
     * @param citrixCustomerId org id associated with the user
     * @param citrixInstanceId Instance id
     * @param citrixUserId User id associated with the user who is doing this operation
     * @param device
     * @return RegistrationResponse or null
     * @throws NotImplementedError If the API returns an informational or redirection response
     * @throws ClientException If the API returns a client error response
     * @throws ServerException If the API returns a server error response
     */

    @Throws(Exception::class)
    fun devicesPost(
        citrixCustomerId: String,
        citrixInstanceId: String,
        citrixUserId: String? = null,
        device: Device
    ): RegistrationResponse? {
        // The device is sent as the request body. Only this POST passes a body to request().
        val localVariableBody: kotlin.Any? = device
        val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf()
        val transactionId = UUID.randomUUID().toString()
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
        localVariableHeaders["Citrix-CustomerId"] = citrixCustomerId.toString()
        localVariableHeaders["Citrix-InstanceId"] = citrixInstanceId.toString()
        citrixUserId?.apply { localVariableHeaders["Citrix-UserId"] = citrixUserId.toString() }
        localVariableHeaders["Citrix-Locale"] = locale
        localVariableHeaders["Citrix-TransactionId"] = transactionId
        localVariableHeaders["Accept"] = "application/json"

        val localVariableConfig = RequestConfig(
            method = RequestMethod.POST,
            path = "/devices",
            headers = localVariableHeaders,
            query = localVariableQuery
        )
        AppLogger.debug(TAG, "Sending device registration request, transaction id:$transactionId")
        val localVarResponse = request<RegistrationResponse>(
            localVariableConfig,
            localVariableBody
        )

        return when (localVarResponse.responseType) {
            // The cast is to a nullable type, so a successful response without a body gives null
            // instead of failing the cast, which is why this method returns RegistrationResponse?.
            ResponseType.Success -> (localVarResponse as Success<*>).data as RegistrationResponse?
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            ResponseType.ClientError -> {
                val localVarError = localVarResponse as ClientError<*>
                throw ClientException((localVarResponse as ClientError<*>).statusCode, localVarResponse.headers, localVarError.body as? String ?: "Client error")
            }
            ResponseType.ServerError -> {
                val localVarError = localVarResponse as ServerError<*>
                throw ServerException(localVarResponse.statusCode, localVarResponse.headers, localVarError.message ?: "Server error")
            }
        }
    }
}
