package mdmsdk

import com.pelvaro.mdm.api.contracts.HttpMethod

/**
 * The HTTP client that the MDM SDK is handed (the app's AmHttpExecutor, which signs requests in
 * through the store's authentication); allowUi lets it show a login screen for the request.
 */
interface MdmHttpClient {
    suspend fun execute(method: HttpMethod, request: MdmHttpRequest, allowUi: Boolean): MdmHttpResponse
}
